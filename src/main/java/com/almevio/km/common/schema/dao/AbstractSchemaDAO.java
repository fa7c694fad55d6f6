/*
 * Describes the KMS tables in memory and brings a database up to date with them. The constructor
 * builds a Table for each KMS table and registers it by name. initTables reads each table back
 * through the subclass's getDBTable, turns the difference into a ChangeLog through compare, and
 * passes that log to definition. initIndex creates a fixed set of named indexes that JDBC metadata
 * does not already list. Subclasses must assign definition, and usually schema, in their own
 * constructors after super returns, because both public methods call it; changes only ever add
 * tables, columns or indexes.
 */
package com.almevio.km.common.schema.dao;

import cn.myapps.common.model.table.Column;
import cn.myapps.common.model.table.Index;
import cn.myapps.common.model.table.Table;
import cn.myapps.common.util.DbUtil;
import cn.myapps.common.util.table.alteration.AddColumnChange;
import cn.myapps.common.util.table.alteration.AddTableChange;
import cn.myapps.designtime.table.ddlutil.AbstractTableDefinition;
import cn.myapps.designtime.table.ddlutil.ChangeLog;
import cn.myapps.util.DbTypeUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSchemaDAO
{
	Logger log = LoggerFactory.getLogger(AbstractSchemaDAO.class);
	/**
	 * Label prefix for the database kind; both subclasses shown overwrite this default in their
	 * constructors.
	 */
	protected String dbType = "Oracle: ";
	/**
	 * Schema that getFullTableName puts in front of table names; null or blank leaves names
	 * unqualified.
	 */
	protected String schema = "";
	protected Connection connection;
	/**
	 * Null until a subclass constructor assigns it. initTables calls it for every registered table
	 * and initIndex for each missing index, so calling either before it is set fails with
	 * NullPointerException.
	 */
	protected AbstractTableDefinition definition;
	/**
	 * Wanted table descriptions keyed by table name; being a HashMap it has no fixed iteration
	 * order, so tables and indexes are processed in no particular sequence. The method initTables
	 * shares this name.
	 */
	protected Map<String,Table> initTables;

	/**
	 * Builds every table description and registers it in initTables; the connection is only stored
	 * here, so subclasses can still set schema and definition afterwards. ID columns of most
	 * tables use the five-argument Column form with two true flags, while KMS_OPERATION, KMS_LOGS,
	 * KMS_IFLYTEK_TASK and KMS_SHARE_RECORD give ID the plain form.
	 */
	public AbstractSchemaDAO(Connection connection)
		throws Exception
	{
		initTables = new HashMap<String,Table>();
		this.connection = connection;
		Table disk = new Table("KMS_DISK");
		// Where present, the fourth Column argument is a size string passed on as written, such as
		// "10,0", "4000" or "6".
		disk.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		disk.addColumn(new Column("", "TYPE", Types.INTEGER, "10,0"));
		disk.addColumn(new Column("", "NAME", Types.VARCHAR));
		disk.addColumn(new Column("", "DOMAIN_ID", Types.VARCHAR));
		disk.addColumn(new Column("", "OWNER_ID", Types.VARCHAR));
		disk.addColumn(new Column("", "ORDER_NO", Types.INTEGER, "10,0"));
		Table folder = new Table("KMS_FOLDER");
		folder.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		folder.addColumn(new Column("", "NAME", Types.VARCHAR));
		folder.addColumn(new Column("", "DISK_ID", Types.VARCHAR));
		folder.addColumn(new Column("", "FOLDER_ID", Types.VARCHAR));
		folder.addColumn(new Column("", "PATH", Types.VARCHAR, "4000"));
		folder.addColumn(new Column("", "CREATOR", Types.VARCHAR));
		folder.addColumn(new Column("", "CREATOR_ID", Types.VARCHAR));
		folder.addColumn(new Column("", "TYPE", Types.INTEGER, "10,0"));
		folder.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		folder.addColumn(new Column("", "LAST_MODIFY_DATE", Types.TIMESTAMP, "6"));
		folder.addColumn(new Column("", "ORDER_NO", Types.INTEGER, "10,0"));
		Table file = new Table("KMS_FILE");
		file.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		file.addColumn(new Column("", "NAME", Types.VARCHAR));
		file.addColumn(new Column("", "DISK_ID", Types.VARCHAR));
		file.addColumn(new Column("", "FOLDER_ID", Types.VARCHAR));
		file.addColumn(new Column("", "PATH", Types.VARCHAR, "4000"));
		file.addColumn(new Column("", "CREATOR", Types.VARCHAR));
		file.addColumn(new Column("", "CREATOR_ID", Types.VARCHAR));
		file.addColumn(new Column("", "TYPE", Types.VARCHAR));
		file.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		file.addColumn(new Column("", "LAST_MODIFY_DATE", Types.TIMESTAMP, "6"));
		file.addColumn(new Column("", "ORIGIN_TYPE", Types.INTEGER, "10,0"));
		file.addColumn(new Column("", "ORIGIN_ID", Types.VARCHAR));
		file.addColumn(new Column("", "URL", Types.VARCHAR, "4000"));
		file.addColumn(new Column("", "DIMENSION", Types.INTEGER, "15,0"));
		file.addColumn(new Column("", "COLLECTS", Types.INTEGER, "15,0"));
		file.addColumn(new Column("", "SHARES", Types.INTEGER, "15,0"));
		file.addColumn(new Column("", "VIEWS", Types.INTEGER, "15,0"));
		file.addColumn(new Column("", "DOWNLOADS", Types.INTEGER, "15,0"));
		file.addColumn(new Column("", "LAST_DOWNLOAD_DATE", Types.TIMESTAMP, "6"));
		file.addColumn(new Column("", "LAST_COLLECT_DATE", Types.TIMESTAMP, "6"));
		file.addColumn(new Column("", "LAST_SHARE_DATE", Types.TIMESTAMP, "6"));
		file.addColumn(new Column("", "LAST_VIEW_DATE", Types.TIMESTAMP, "6"));
		file.addColumn(new Column("", "LAST_EDIT_DATE", Types.TIMESTAMP, "6"));
		file.addColumn(new Column("", "GOOD", Types.INTEGER, "10,0"));
		file.addColumn(new Column("", "BAD", Types.INTEGER, "10,0"));
		file.addColumn(new Column("", "CATEGORYS", Types.VARCHAR, "4000"));
		file.addColumn(new Column("", "CATEGORYS_JSON", Types.CLOB));
		// KMS_EDIT_FILE and KMS_PREVIEW_FILE each have three columns and no ID column.
		Table editFile = new Table("KMS_EDIT_FILE");
		editFile.addColumn(new Column("", "EDITOR_ID", Types.VARCHAR));
		editFile.addColumn(new Column("", "EDIT_TIME", Types.TIMESTAMP, "6"));
		editFile.addColumn(new Column("", "FILE_ID", Types.VARCHAR));
		Table previewFile = new Table("KMS_PREVIEW_FILE");
		previewFile.addColumn(new Column("", "PREVIEW_ID", Types.VARCHAR));
		previewFile.addColumn(new Column("", "PREVIEW_TIME", Types.TIMESTAMP, "6"));
		previewFile.addColumn(new Column("", "FILE_ID", Types.VARCHAR));
		Table team = new Table("KMS_TEAM");
		team.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		team.addColumn(new Column("", "NAME", Types.VARCHAR));
		team.addColumn(new Column("", "SERIAL_NUMBER", Types.VARCHAR));
		team.addColumn(new Column("", "DESCRIPTION", Types.VARCHAR));
		team.addColumn(new Column("", "CREATOR_ID", Types.VARCHAR));
		team.addColumn(new Column("", "CREATOR", Types.VARCHAR));
		team.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		team.addColumn(new Column("", "DEPT_PERMISSION", Types.VARCHAR));
		team.addColumn(new Column("", "COMP_PERMISSION", Types.VARCHAR));
		team.addColumn(new Column("", "DISK_ID", Types.VARCHAR));
		Table subscription_notice = new Table("KMS_SUBSCRIPTION_NOTICE");
		subscription_notice.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		subscription_notice.addColumn(new Column("", "USER_ID", Types.VARCHAR));
		subscription_notice.addColumn(new Column("", "RESOURCE_ID", Types.VARCHAR));
		subscription_notice.addColumn(new Column("", "RESOURCE_NAME", Types.VARCHAR));
		subscription_notice.addColumn(new Column("", "CONTENT_TYPE", Types.INTEGER, "10,0"));
		subscription_notice.addColumn(new Column("", "CONTENT_NAME", Types.VARCHAR));
		subscription_notice.addColumn(new Column("", "CONTENT_ID", Types.VARCHAR));
		subscription_notice.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		subscription_notice.addColumn(new Column("", "IS_READ", Types.BIT));
		Table subscription = new Table("KMS_SUBSCRIPTION");
		subscription.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		subscription.addColumn(new Column("", "USER_ID", Types.VARCHAR));
		subscription.addColumn(new Column("", "CONTENT_ID", Types.VARCHAR));
		subscription.addColumn(new Column("", "CONTENT_TYPE", Types.INTEGER, "10,0"));
		subscription.addColumn(new Column("", "CONTENT_NAME", Types.VARCHAR));
		subscription.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		Table application = new Table("KMS_PERMISSION_APP_FORM");
		application.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		application.addColumn(new Column("", "USER_ID", Types.VARCHAR));
		application.addColumn(new Column("", "USER_NAME", Types.VARCHAR));
		application.addColumn(new Column("", "RESOURCE_ID", Types.VARCHAR));
		application.addColumn(new Column("", "RESOURCE_NAME", Types.VARCHAR));
		application.addColumn(new Column("", "RESOURCE_TYPE", Types.INTEGER, "10,0"));
		application.addColumn(new Column("", "FILE_OBJECT_TYPE", Types.INTEGER, "10,0"));
		application.addColumn(new Column("", "RESOURCE_OWNER_ID", Types.VARCHAR));
		application.addColumn(new Column("", "DOWNLOAD", Types.BIT));
		application.addColumn(new Column("", "PREVIEW", Types.BIT));
		application.addColumn(new Column("", "EDIT", Types.BIT));
		application.addColumn(new Column("", "APPROVERS", Types.VARCHAR, "4000"));
		application.addColumn(new Column("", "APPROVER_IDS", Types.VARCHAR, "4000"));
		application.addColumn(new Column("", "REASON", Types.CLOB));
		application.addColumn(new Column("", "REJECT_REASON", Types.CLOB));
		application.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		application.addColumn(new Column("", "STATUS", Types.INTEGER, "10,0"));
		Table stage = new Table("KMS_STAGE");
		stage.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		stage.addColumn(new Column("", "NAME", Types.VARCHAR));
		stage.addColumn(new Column("", "TEAM_ID", Types.VARCHAR));
		stage.addColumn(new Column("", "FOLDER_ID", Types.VARCHAR));
		stage.addColumn(new Column("", "ORDER_NO", Types.INTEGER, "10,0"));
		stage.addColumn(new Column("", "COMMENTS", Types.CLOB));
		stage.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		Table member = new Table("KMS_MEMBER");
		member.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		member.addColumn(new Column("", "NAME", Types.VARCHAR));
		member.addColumn(new Column("", "TEAM_ID", Types.VARCHAR));
		member.addColumn(new Column("", "USER_ID", Types.VARCHAR));
		member.addColumn(new Column("", "TYPE", Types.INTEGER, "10,0"));
		Table keyword = new Table("KMS_KEYWORD");
		keyword.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		keyword.addColumn(new Column("", "CONTENT", Types.VARCHAR));
		keyword.addColumn(new Column("", "CREATOR_ID", Types.VARCHAR));
		keyword.addColumn(new Column("", "CREATOR", Types.VARCHAR));
		keyword.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		Table role = new Table("KMS_ROLE");
		role.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		role.addColumn(new Column("", "NAME", Types.VARCHAR));
		role.addColumn(new Column("", "GRADE", Types.INTEGER, "10,0"));
		Table category = new Table("KMS_CATEGORY");
		category.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		category.addColumn(new Column("", "NAME", Types.VARCHAR));
		category.addColumn(new Column("", "PARENTID", Types.VARCHAR));
		category.addColumn(new Column("", "DOMAINID", Types.VARCHAR));
		Table operation = new Table("KMS_OPERATION");
		operation.addColumn(new Column("", "CODE", Types.INTEGER, "10,0"));
		operation.addColumn(new Column("", "DESCRIPTION", Types.VARCHAR));
		operation.addColumn(new Column("", "ID", Types.VARCHAR));
		Table authorization = new Table("KMS_AUTHORIZATION");
		authorization.addColumn(new Column("", "TARGET_NAME", Types.CLOB));
		authorization.addColumn(new Column("", "TIME_LIMIT_TYPE", Types.VARCHAR));
		authorization.addColumn(new Column("", "CREATOR", Types.VARCHAR));
		authorization.addColumn(new Column("", "RESOURCE_ID", Types.VARCHAR));
		authorization.addColumn(new Column("", "TARGET_ID", Types.CLOB));
		authorization.addColumn(new Column("", "END_DATE", Types.TIMESTAMP, "6"));
		authorization.addColumn(new Column("", "CREATOR_ID", Types.VARCHAR));
		authorization.addColumn(new Column("", "DESCRIPTION", Types.VARCHAR));
		authorization.addColumn(new Column("", "OPERATIONS", Types.VARCHAR));
		authorization.addColumn(new Column("", "SCOPE", Types.INTEGER, "10,0"));
		authorization.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		authorization.addColumn(new Column("", "START_DATE", Types.TIMESTAMP, "6"));
		authorization.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		authorization.addColumn(new Column("", "RESOURCE_TYPE", Types.INTEGER, "10,0"));
		Table privilege = new Table("KMS_PRIVILEGE");
		privilege.addColumn(new Column("", "END_DATE", Types.TIMESTAMP, "6"));
		privilege.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		privilege.addColumn(new Column("", "AUTH_ID", Types.VARCHAR));
		privilege.addColumn(new Column("", "START_DATE", Types.TIMESTAMP, "6"));
		// The four KMS_PRIVILEGE_*_SET tables link a PRIVILEGE_ID to one other id, plus
		// RESOURCE_TYPE for resources, and have no ID column.
		Table privilege_operation_set = new Table("KMS_PRIVILEGE_OPERATION_SET");
		privilege_operation_set.addColumn(new Column("", "PRIVILEGE_ID", Types.VARCHAR));
		privilege_operation_set.addColumn(new Column("", "OPERATION_ID", Types.VARCHAR));
		Table privilege_resource_set = new Table("KMS_PRIVILEGE_RESOURCE_SET");
		privilege_resource_set.addColumn(new Column("", "RESOURCE_ID", Types.VARCHAR));
		privilege_resource_set.addColumn(new Column("", "PRIVILEGE_ID", Types.VARCHAR));
		privilege_resource_set.addColumn(new Column("", "RESOURCE_TYPE", Types.INTEGER, "10,0"));
		Table privilege_user_set = new Table("KMS_PRIVILEGE_USER_SET");
		privilege_user_set.addColumn(new Column("", "PRIVILEGE_ID", Types.VARCHAR));
		privilege_user_set.addColumn(new Column("", "USER_ID", Types.VARCHAR));
		Table privilege_dept_set = new Table("KMS_PRIVILEGE_DEPT_SET");
		privilege_dept_set.addColumn(new Column("", "PRIVILEGE_ID", Types.VARCHAR));
		privilege_dept_set.addColumn(new Column("", "DEPT_ID", Types.VARCHAR));
		Table logs = new Table("KMS_LOGS");
		logs.addColumn(new Column("", "DEPT_NAME", Types.VARCHAR));
		logs.addColumn(new Column("", "RESOURCE_ID", Types.VARCHAR));
		logs.addColumn(new Column("", "CREATOR", Types.VARCHAR));
		logs.addColumn(new Column("", "CREATOR_ID", Types.VARCHAR));
		logs.addColumn(new Column("", "DEPT_ID", Types.VARCHAR));
		logs.addColumn(new Column("", "RESOURCE_NAME", Types.VARCHAR));
		logs.addColumn(new Column("", "OPERATION_TYPE", Types.INTEGER, "10,0"));
		logs.addColumn(new Column("", "ID", Types.VARCHAR));
		logs.addColumn(new Column("", "RESOURCE_TYPE", Types.INTEGER, "10,0"));
		logs.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		logs.addColumn(new Column("", "REGION", Types.INTEGER, "10,0"));
		Table realm = new Table("KMS_REALM");
		realm.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		realm.addColumn(new Column("", "NAME", Types.VARCHAR));
		realm.addColumn(new Column("", "ORDER_NO", Types.INTEGER, "10,0"));
		realm.addColumn(new Column("", "DOMAIN_ID", Types.VARCHAR));
		Table map = new Table("KMS_MAP");
		map.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		map.addColumn(new Column("", "TITLE", Types.VARCHAR));
		map.addColumn(new Column("", "SERIAL_NUMBER", Types.VARCHAR));
		map.addColumn(new Column("", "CONTENT", Types.CLOB));
		map.addColumn(new Column("", "CREATOR", Types.VARCHAR));
		map.addColumn(new Column("", "CREATOR_ID", Types.VARCHAR));
		map.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		map.addColumn(new Column("", "LAST_MODIFY_DATE", Types.TIMESTAMP, "6"));
		map.addColumn(new Column("", "REALM_ID", Types.VARCHAR));
		map.addColumn(new Column("", "STATUS", Types.VARCHAR));
		map.addColumn(new Column("", "FLOW_HISTORYS", Types.CLOB));
		map.addColumn(new Column("", "APPROVERS", Types.VARCHAR, "4000"));
		map.addColumn(new Column("", "APPROVER_IDS", Types.VARCHAR, "4000"));
		map.addColumn(new Column("", "APPROVER_HISTORYS", Types.CLOB));
		map.addColumn(new Column("", "LAST_OPERATION", Types.VARCHAR));
		Table iflyTask = new Table("KMS_IFLYTEK_TASK");
		iflyTask.addColumn(new Column("", "ID", Types.VARCHAR));
		iflyTask.addColumn(new Column("", "FILE_NAME", Types.VARCHAR));
		iflyTask.addColumn(new Column("", "CREATE_DATE", Types.TIMESTAMP, "6"));
		iflyTask.addColumn(new Column("", "TEXT", Types.LONGVARCHAR));
		iflyTask.addColumn(new Column("", "FILE_LENGTH", Types.INTEGER));
		iflyTask.addColumn(new Column("", "USER_ID", Types.VARCHAR));
		Table shareRecord = new Table("KMS_SHARE_RECORD");
		shareRecord.addColumn(new Column("", "ID", Types.VARCHAR));
		shareRecord.addColumn(new Column("", "FILE_ID", Types.VARCHAR));
		shareRecord.addColumn(new Column("", "SHARE_AUTHOR_ID", Types.VARCHAR));
		shareRecord.addColumn(new Column("", "SHARE_RECEIVE_ID", Types.VARCHAR));
		shareRecord.addColumn(new Column("", "SHARE_RECEIVE_NAME", Types.VARCHAR));
		Table fileHistory = new Table("KMS_FILE_HISTORY");
		fileHistory.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		fileHistory.addColumn(new Column("", "USER_ID", Types.VARCHAR));
		fileHistory.addColumn(new Column("", "USER_NAME", Types.VARCHAR));
		fileHistory.addColumn(new Column("", "TITLE", Types.VARCHAR));
		fileHistory.addColumn(new Column("", "SOURCE_ID", Types.VARCHAR));
		fileHistory.addColumn(new Column("", "PATH", Types.VARCHAR));
		fileHistory.addColumn(new Column("", "MD5", Types.VARCHAR));
		fileHistory.addColumn(new Column("", "TMP", Types.BIT));
		// CREATE_TIME and VERSION_NO carry no size string, unlike most timestamp and integer
		// columns in this constructor.
		fileHistory.addColumn(new Column("", "CREATE_TIME", Types.TIMESTAMP));
		fileHistory.addColumn(new Column("", "VERSION_NO", Types.INTEGER));
		fileHistory.addColumn(new Column("", "FILE_SIZE", Types.VARCHAR));
		
		Table fileCategory = new Table("KMS_FILE_CATEGORY_SET");
		fileCategory.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		fileCategory.addColumn(new Column("", "FILE_ID", Types.VARCHAR));
		fileCategory.addColumn(new Column("", "CATEGORY_ID", Types.VARCHAR));
		
		Table fileOutsideshare = new Table("KMS_FILE_OUTSIDESHARE_SET");
		fileOutsideshare.addColumn(new Column("", "ID", Types.VARCHAR, true, true));
		fileOutsideshare.addColumn(new Column("", "FILE_ID", Types.VARCHAR));
		fileOutsideshare.addColumn(new Column("", "SHARE_TIMEOUT", Types.VARCHAR));
		
		// All 29 tables built above are registered; a repeated name would replace the earlier
		// entry, and the order of these puts does not set the processing order.
		initTables.put(privilege_user_set.getName(),privilege_user_set);
		initTables.put(privilege_dept_set.getName(),privilege_dept_set);
		initTables.put(logs.getName(),logs);
		initTables.put(privilege_resource_set.getName(),privilege_resource_set);
		initTables.put(privilege_operation_set.getName(),privilege_operation_set);
		initTables.put(privilege.getName(),privilege);
		initTables.put(authorization.getName(),authorization);
		initTables.put(operation.getName(),operation);
		initTables.put(disk.getName(),disk);
		initTables.put(folder.getName(),folder);
		initTables.put(file.getName(),file);
		initTables.put(editFile.getName(),editFile);
		initTables.put(previewFile.getName(),previewFile);
		initTables.put(team.getName(),team);
		initTables.put(stage.getName(),stage);
		initTables.put(member.getName(),member);
		initTables.put(keyword.getName(),keyword);
		initTables.put(role.getName(),role);
		initTables.put(category.getName(),category);
		initTables.put(subscription_notice.getName(),subscription_notice);
		initTables.put(subscription.getName(),subscription);
		initTables.put(application.getName(),application);
		initTables.put(realm.getName(),realm);
		initTables.put(map.getName(),map);
		initTables.put(iflyTask.getName(),iflyTask);
		initTables.put(shareRecord.getName(),shareRecord);
		initTables.put(fileHistory.getName(),fileHistory);
		initTables.put(fileOutsideshare.getName(),fileOutsideshare);
		initTables.put(fileCategory.getName(),fileCategory);
	
	}

	/**
	 * Returns the table as it now exists in the database; compare treats a null result as a
	 * missing table and plans to create it whole.
	 */
	protected abstract Table getDBTable(String s);

	/**
	 * Trims and uppercases both parts; for example, schema " km " and "kms_file" give
	 * "KM.KMS_FILE", while a null or blank schema gives just "KMS_FILE".
	 */
	public String getFullTableName(String str)
	{
		if(schema != null && !schema.trim().equals(""))
			return schema.trim().toUpperCase() + "." + str.trim().toUpperCase();
		else
			return str.trim().toUpperCase();
	}

	/**
	 * Plans eight single-column indexes and creates those whose name the database does not report
	 * for the table: ID of KMS_DISK, ID, DISK_ID and FOLDER_ID of KMS_FOLDER and of KMS_FILE, and
	 * RESOURCE_ID of KMS_AUTHORIZATION. Running it again creates nothing for indexes already found
	 * by name.
	 */
	public void initIndex()
    throws Exception
	{
		List<Index> indexList = new ArrayList<>();
		// columnNameSet and tbnNameSet are parallel lists: entry i of each gives the column and
		// table of one index, so every add to one must be matched by an add to the other.
		List<String> columnNameSet = new ArrayList<>();
		List<String> tbnNameSet = new ArrayList<>();
		// Only registered tables are checked, so an index is planned only for a table that is also
		// in initTables.
		for(Table table:initTables.values()){
		String tbn = table.getName().toUpperCase();
			if("KMS_DISK".equals(tbn)) {
				columnNameSet.add("ID");
				tbnNameSet.add(tbn);
			}
			
			// Three columns here, so the table name is added three times to keep the two lists
			// aligned.
			if("KMS_FOLDER".equals(tbn)) {
				columnNameSet.add("ID");
				columnNameSet.add("DISK_ID");
				columnNameSet.add("FOLDER_ID");
				tbnNameSet.add(tbn);
				tbnNameSet.add(tbn);
				tbnNameSet.add(tbn);
			}
			
			if("KMS_FILE".equals(tbn)) {
				columnNameSet.add("ID");
				columnNameSet.add("DISK_ID");
				columnNameSet.add("FOLDER_ID");
				tbnNameSet.add(tbn);
				tbnNameSet.add(tbn);
				tbnNameSet.add(tbn);
			}
			
			if("KMS_AUTHORIZATION".equals(tbn)) {
				columnNameSet.add("RESOURCE_ID");
				tbnNameSet.add(tbn);
			}
		}

        for(int i = 0 ; i < columnNameSet.size(); i++){
			// Names follow index_<TABLE>_<COLUMN>, for example index_KMS_FOLDER_DISK_ID; this
			// exact string is what the existence check below looks for.
			Index index = new Index("index_"+tbnNameSet.get(i)+"_"+columnNameSet.get(i), tbnNameSet.get(i), columnNameSet.get(i), true, DatabaseMetaData.tableIndexOther, "A");
			indexList.add(index);
		}

		for(Index index:indexList){
			// Metadata is queried once per index, filtered to the schema DbTypeUtil reports for
			// this connection rather than the schema field, and to the upper-case table name.
			// Passing false for unique lists non-unique indexes too.
			DatabaseMetaData metaData = connection.getMetaData();
			ResultSet indexInfo = metaData.getIndexInfo(null, DbTypeUtil.getSchema(connection,DbUtil.getDBType(connection)), index.getTableName(), false, false);
			boolean isHaveIndex = false;
			while(indexInfo.next()){
				String index_name = indexInfo.getString("INDEX_NAME");
				// The name match is exact and case-sensitive, and the scan stops at the first hit.
				if(index_name != null && index_name.equals(index.getName())) {
					isHaveIndex =  true;
					break;
				}
			}
	
			// Only indexes not found go to definition, one processChange call each.
			if(! isHaveIndex){
				definition.processChange(index);
			}
        }
	}

	/**
	 * Produces the changes that move oldTable toward newTable: one AddTableChange for the whole
	 * table when oldTable is null, nothing when the two are equal, and otherwise one
	 * AddColumnChange per newTable column whose name oldTable lacks. Columns in both tables, even
	 * with differing types, and columns only in the database yield no change; for example, a
	 * database KMS_ROLE holding only ID and NAME yields one AddColumnChange for GRADE.
	 */
	protected ChangeLog compare(Table newTable, Table oldTable)
		throws Exception
	{
		// This local log hides the logger field of the same name.
		ChangeLog log = new ChangeLog();
		if (oldTable == null)
		{
			// The new table goes in whole, so no separate column changes are added for it.
			AddTableChange change = new AddTableChange(newTable);
			log.getChanges().add(change);
		} else
		if (!newTable.equals(oldTable))
		{
			for (Iterator<Column> iterator = newTable.getColumns().iterator(); iterator.hasNext();)
			{
				Column newColumn = iterator.next();
				// Columns are matched by name alone through findColumn.
				Column oldColumn = oldTable.findColumn(newColumn.getName());
				if (oldColumn == null)
				{
					AddColumnChange change = new AddColumnChange(newTable, newColumn);
					log.getChanges().add(change);
				}
			}

		}
		return log;
	}

	/**
	 * For each registered table, reads the database version, compares it and passes the log to
	 * definition, even when the log is empty. An exception on one table stops the loop, leaving
	 * the remaining tables unprocessed.
	 */
	public void initTables()
		throws Exception
	{
		for (Iterator<Map.Entry<String, Table>> iterator = initTables.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry<String, Table> entry = iterator.next();
			Table table = entry.getValue();
			// Looked up by the upper-case name the table was registered under.
			Table dbTable = getDBTable(table.getName());
			ChangeLog log = compare(table, dbTable);
			definition.processChanges(log);
		}

	}
}
