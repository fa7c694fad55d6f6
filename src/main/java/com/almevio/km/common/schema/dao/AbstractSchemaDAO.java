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
	protected String dbType = "Oracle: ";
	protected String schema = "";
	protected Connection connection;
	protected AbstractTableDefinition definition;
	protected Map<String,Table> initTables;

	public AbstractSchemaDAO(Connection connection)
		throws Exception
	{
		initTables = new HashMap<String,Table>();
		this.connection = connection;
		Table disk = new Table("KMS_DISK");
		disk.addColumn(new Column("", "ID", 12, true, true));
		disk.addColumn(new Column("", "TYPE", 4, "10,0"));
		disk.addColumn(new Column("", "NAME", 12));
		disk.addColumn(new Column("", "DOMAIN_ID", 12));
		disk.addColumn(new Column("", "OWNER_ID", 12));
		disk.addColumn(new Column("", "ORDER_NO", 4, "10,0"));
		Table folder = new Table("KMS_FOLDER");
		folder.addColumn(new Column("", "ID", 12, true, true));
		folder.addColumn(new Column("", "NAME", 12));
		folder.addColumn(new Column("", "DISK_ID", 12));
		folder.addColumn(new Column("", "FOLDER_ID", 12));
		folder.addColumn(new Column("", "PATH", 12, "4000"));
		folder.addColumn(new Column("", "CREATOR", 12));
		folder.addColumn(new Column("", "CREATOR_ID", 12));
		folder.addColumn(new Column("", "TYPE", 4, "10,0"));
		folder.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		folder.addColumn(new Column("", "LAST_MODIFY_DATE", 93, "6"));
		folder.addColumn(new Column("", "ORDER_NO", 4, "10,0"));
		Table file = new Table("KMS_FILE");
		file.addColumn(new Column("", "ID", 12, true, true));
		file.addColumn(new Column("", "NAME", 12));
		file.addColumn(new Column("", "DISK_ID", 12));
		file.addColumn(new Column("", "FOLDER_ID", 12));
		file.addColumn(new Column("", "PATH", 12, "4000"));
		file.addColumn(new Column("", "CREATOR", 12));
		file.addColumn(new Column("", "CREATOR_ID", 12));
		file.addColumn(new Column("", "TYPE", 12));
		file.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		file.addColumn(new Column("", "LAST_MODIFY_DATE", 93, "6"));
		file.addColumn(new Column("", "ORIGIN_TYPE", 4, "10,0"));
		file.addColumn(new Column("", "ORIGIN_ID", 12));
		file.addColumn(new Column("", "URL", 12, "4000"));
		file.addColumn(new Column("", "DIMENSION", 4, "15,0"));
		file.addColumn(new Column("", "COLLECTS", 4, "15,0"));
		file.addColumn(new Column("", "SHARES", 4, "15,0"));
		file.addColumn(new Column("", "VIEWS", 4, "15,0"));
		file.addColumn(new Column("", "DOWNLOADS", 4, "15,0"));
		file.addColumn(new Column("", "LAST_DOWNLOAD_DATE", 93, "6"));
		file.addColumn(new Column("", "LAST_COLLECT_DATE", 93, "6"));
		file.addColumn(new Column("", "LAST_SHARE_DATE", 93, "6"));
		file.addColumn(new Column("", "LAST_VIEW_DATE", 93, "6"));
		file.addColumn(new Column("", "LAST_EDIT_DATE", 93, "6"));
		file.addColumn(new Column("", "GOOD", 4, "10,0"));
		file.addColumn(new Column("", "BAD", 4, "10,0"));
		file.addColumn(new Column("", "CATEGORYS", 12, "4000"));
		file.addColumn(new Column("", "CATEGORYS_JSON", 2005));
		Table editFile = new Table("KMS_EDIT_FILE");
		editFile.addColumn(new Column("", "EDITOR_ID", 12));
		editFile.addColumn(new Column("", "EDIT_TIME", 93, "6"));
		editFile.addColumn(new Column("", "FILE_ID", 12));
		Table previewFile = new Table("KMS_PREVIEW_FILE");
		previewFile.addColumn(new Column("", "PREVIEW_ID", 12));
		previewFile.addColumn(new Column("", "PREVIEW_TIME", 93, "6"));
		previewFile.addColumn(new Column("", "FILE_ID", 12));
		Table team = new Table("KMS_TEAM");
		team.addColumn(new Column("", "ID", 12, true, true));
		team.addColumn(new Column("", "NAME", 12));
		team.addColumn(new Column("", "SERIAL_NUMBER", 12));
		team.addColumn(new Column("", "DESCRIPTION", 12));
		team.addColumn(new Column("", "CREATOR_ID", 12));
		team.addColumn(new Column("", "CREATOR", 12));
		team.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		team.addColumn(new Column("", "DEPT_PERMISSION", 12));
		team.addColumn(new Column("", "COMP_PERMISSION", 12));
		team.addColumn(new Column("", "DISK_ID", 12));
		Table subscription_notice = new Table("KMS_SUBSCRIPTION_NOTICE");
		subscription_notice.addColumn(new Column("", "ID", 12, true, true));
		subscription_notice.addColumn(new Column("", "USER_ID", 12));
		subscription_notice.addColumn(new Column("", "RESOURCE_ID", 12));
		subscription_notice.addColumn(new Column("", "RESOURCE_NAME", 12));
		subscription_notice.addColumn(new Column("", "CONTENT_TYPE", 4, "10,0"));
		subscription_notice.addColumn(new Column("", "CONTENT_NAME", 12));
		subscription_notice.addColumn(new Column("", "CONTENT_ID", 12));
		subscription_notice.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		subscription_notice.addColumn(new Column("", "IS_READ", -7));
		Table subscription = new Table("KMS_SUBSCRIPTION");
		subscription.addColumn(new Column("", "ID", 12, true, true));
		subscription.addColumn(new Column("", "USER_ID", 12));
		subscription.addColumn(new Column("", "CONTENT_ID", 12));
		subscription.addColumn(new Column("", "CONTENT_TYPE", 4, "10,0"));
		subscription.addColumn(new Column("", "CONTENT_NAME", 12));
		subscription.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		Table application = new Table("KMS_PERMISSION_APP_FORM");
		application.addColumn(new Column("", "ID", 12, true, true));
		application.addColumn(new Column("", "USER_ID", 12));
		application.addColumn(new Column("", "USER_NAME", 12));
		application.addColumn(new Column("", "RESOURCE_ID", 12));
		application.addColumn(new Column("", "RESOURCE_NAME", 12));
		application.addColumn(new Column("", "RESOURCE_TYPE", 4, "10,0"));
		application.addColumn(new Column("", "FILE_OBJECT_TYPE", 4, "10,0"));
		application.addColumn(new Column("", "RESOURCE_OWNER_ID", 12));
		application.addColumn(new Column("", "DOWNLOAD", -7));
		application.addColumn(new Column("", "PREVIEW", -7));
		application.addColumn(new Column("", "EDIT", -7));
		application.addColumn(new Column("", "APPROVERS", 12, "4000"));
		application.addColumn(new Column("", "APPROVER_IDS", 12, "4000"));
		application.addColumn(new Column("", "REASON", 2005));
		application.addColumn(new Column("", "REJECT_REASON", 2005));
		application.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		application.addColumn(new Column("", "STATUS", 4, "10,0"));
		Table stage = new Table("KMS_STAGE");
		stage.addColumn(new Column("", "ID", 12, true, true));
		stage.addColumn(new Column("", "NAME", 12));
		stage.addColumn(new Column("", "TEAM_ID", 12));
		stage.addColumn(new Column("", "FOLDER_ID", 12));
		stage.addColumn(new Column("", "ORDER_NO", 4, "10,0"));
		stage.addColumn(new Column("", "COMMENTS", 2005));
		stage.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		Table member = new Table("KMS_MEMBER");
		member.addColumn(new Column("", "ID", 12, true, true));
		member.addColumn(new Column("", "NAME", 12));
		member.addColumn(new Column("", "TEAM_ID", 12));
		member.addColumn(new Column("", "USER_ID", 12));
		member.addColumn(new Column("", "TYPE", 4, "10,0"));
		Table keyword = new Table("KMS_KEYWORD");
		keyword.addColumn(new Column("", "ID", 12, true, true));
		keyword.addColumn(new Column("", "CONTENT", 12));
		keyword.addColumn(new Column("", "CREATOR_ID", 12));
		keyword.addColumn(new Column("", "CREATOR", 12));
		keyword.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		Table role = new Table("KMS_ROLE");
		role.addColumn(new Column("", "ID", 12, true, true));
		role.addColumn(new Column("", "NAME", 12));
		role.addColumn(new Column("", "GRADE", 4, "10,0"));
		Table category = new Table("KMS_CATEGORY");
		category.addColumn(new Column("", "ID", 12, true, true));
		category.addColumn(new Column("", "NAME", 12));
		category.addColumn(new Column("", "PARENTID", 12));
		category.addColumn(new Column("", "DOMAINID", 12));
		Table operation = new Table("KMS_OPERATION");
		operation.addColumn(new Column("", "CODE", 4, "10,0"));
		operation.addColumn(new Column("", "DESCRIPTION", 12));
		operation.addColumn(new Column("", "ID", 12));
		Table authorization = new Table("KMS_AUTHORIZATION");
		authorization.addColumn(new Column("", "TARGET_NAME", 2005));
		authorization.addColumn(new Column("", "TIME_LIMIT_TYPE", 12));
		authorization.addColumn(new Column("", "CREATOR", 12));
		authorization.addColumn(new Column("", "RESOURCE_ID", 12));
		authorization.addColumn(new Column("", "TARGET_ID", 2005));
		authorization.addColumn(new Column("", "END_DATE", 93, "6"));
		authorization.addColumn(new Column("", "CREATOR_ID", 12));
		authorization.addColumn(new Column("", "DESCRIPTION", 12));
		authorization.addColumn(new Column("", "OPERATIONS", 12));
		authorization.addColumn(new Column("", "SCOPE", 4, "10,0"));
		authorization.addColumn(new Column("", "ID", 12, true, true));
		authorization.addColumn(new Column("", "START_DATE", 93, "6"));
		authorization.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		authorization.addColumn(new Column("", "RESOURCE_TYPE", 4, "10,0"));
		Table privilege = new Table("KMS_PRIVILEGE");
		privilege.addColumn(new Column("", "END_DATE", 93, "6"));
		privilege.addColumn(new Column("", "ID", 12, true, true));
		privilege.addColumn(new Column("", "AUTH_ID", 12));
		privilege.addColumn(new Column("", "START_DATE", 93, "6"));
		Table privilege_operation_set = new Table("KMS_PRIVILEGE_OPERATION_SET");
		privilege_operation_set.addColumn(new Column("", "PRIVILEGE_ID", 12));
		privilege_operation_set.addColumn(new Column("", "OPERATION_ID", 12));
		Table privilege_resource_set = new Table("KMS_PRIVILEGE_RESOURCE_SET");
		privilege_resource_set.addColumn(new Column("", "RESOURCE_ID", 12));
		privilege_resource_set.addColumn(new Column("", "PRIVILEGE_ID", 12));
		privilege_resource_set.addColumn(new Column("", "RESOURCE_TYPE", 4, "10,0"));
		Table privilege_user_set = new Table("KMS_PRIVILEGE_USER_SET");
		privilege_user_set.addColumn(new Column("", "PRIVILEGE_ID", 12));
		privilege_user_set.addColumn(new Column("", "USER_ID", 12));
		Table privilege_dept_set = new Table("KMS_PRIVILEGE_DEPT_SET");
		privilege_dept_set.addColumn(new Column("", "PRIVILEGE_ID", 12));
		privilege_dept_set.addColumn(new Column("", "DEPT_ID", 12));
		Table logs = new Table("KMS_LOGS");
		logs.addColumn(new Column("", "DEPT_NAME", 12));
		logs.addColumn(new Column("", "RESOURCE_ID", 12));
		logs.addColumn(new Column("", "CREATOR", 12));
		logs.addColumn(new Column("", "CREATOR_ID", 12));
		logs.addColumn(new Column("", "DEPT_ID", 12));
		logs.addColumn(new Column("", "RESOURCE_NAME", 12));
		logs.addColumn(new Column("", "OPERATION_TYPE", 4, "10,0"));
		logs.addColumn(new Column("", "ID", 12));
		logs.addColumn(new Column("", "RESOURCE_TYPE", 4, "10,0"));
		logs.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		logs.addColumn(new Column("", "REGION", 4, "10,0"));
		Table realm = new Table("KMS_REALM");
		realm.addColumn(new Column("", "ID", 12, true, true));
		realm.addColumn(new Column("", "NAME", 12));
		realm.addColumn(new Column("", "ORDER_NO", 4, "10,0"));
		realm.addColumn(new Column("", "DOMAIN_ID", 12));
		Table map = new Table("KMS_MAP");
		map.addColumn(new Column("", "ID", 12, true, true));
		map.addColumn(new Column("", "TITLE", 12));
		map.addColumn(new Column("", "SERIAL_NUMBER", 12));
		map.addColumn(new Column("", "CONTENT", 2005));
		map.addColumn(new Column("", "CREATOR", 12));
		map.addColumn(new Column("", "CREATOR_ID", 12));
		map.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		map.addColumn(new Column("", "LAST_MODIFY_DATE", 93, "6"));
		map.addColumn(new Column("", "REALM_ID", 12));
		map.addColumn(new Column("", "STATUS", 12));
		map.addColumn(new Column("", "FLOW_HISTORYS", 2005));
		map.addColumn(new Column("", "APPROVERS", 12, "4000"));
		map.addColumn(new Column("", "APPROVER_IDS", 12, "4000"));
		map.addColumn(new Column("", "APPROVER_HISTORYS", 2005));
		map.addColumn(new Column("", "LAST_OPERATION", 12));
		Table iflyTask = new Table("KMS_IFLYTEK_TASK");
		iflyTask.addColumn(new Column("", "ID", 12));
		iflyTask.addColumn(new Column("", "FILE_NAME", 12));
		iflyTask.addColumn(new Column("", "CREATE_DATE", 93, "6"));
		iflyTask.addColumn(new Column("", "TEXT", -1));
		iflyTask.addColumn(new Column("", "FILE_LENGTH", 4));
		iflyTask.addColumn(new Column("", "USER_ID", 12));
		Table shareRecord = new Table("KMS_SHARE_RECORD");
		shareRecord.addColumn(new Column("", "ID", 12));
		shareRecord.addColumn(new Column("", "FILE_ID", 12));
		shareRecord.addColumn(new Column("", "SHARE_AUTHOR_ID", 12));
		shareRecord.addColumn(new Column("", "SHARE_RECEIVE_ID", 12));
		shareRecord.addColumn(new Column("", "SHARE_RECEIVE_NAME", 12));
		Table fileHistory = new Table("KMS_FILE_HISTORY");
		fileHistory.addColumn(new Column("", "ID", 12, true, true));
		fileHistory.addColumn(new Column("", "USER_ID", 12));
		fileHistory.addColumn(new Column("", "USER_NAME", 12));
		fileHistory.addColumn(new Column("", "TITLE", 12));
		fileHistory.addColumn(new Column("", "SOURCE_ID", 12));
		fileHistory.addColumn(new Column("", "PATH", 12));
		fileHistory.addColumn(new Column("", "MD5", 12));
		fileHistory.addColumn(new Column("", "TMP", -7));
		fileHistory.addColumn(new Column("", "CREATE_TIME", 93));
		fileHistory.addColumn(new Column("", "VERSION_NO", 4));
		fileHistory.addColumn(new Column("", "FILE_SIZE", 12));
		
		Table fileCategory = new Table("KMS_FILE_CATEGORY_SET");
		fileCategory.addColumn(new Column("", "ID", 12, true, true));
		fileCategory.addColumn(new Column("", "FILE_ID", 12));
		fileCategory.addColumn(new Column("", "CATEGORY_ID", 12));
		
		Table fileOutsideshare = new Table("KMS_FILE_OUTSIDESHARE_SET");
		fileOutsideshare.addColumn(new Column("", "ID", 12, true, true));
		fileOutsideshare.addColumn(new Column("", "FILE_ID", 12));
		fileOutsideshare.addColumn(new Column("", "SHARE_TIMEOUT", 12));
		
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

	protected abstract Table getDBTable(String s);

	public String getFullTableName(String str)
	{
		if(schema != null && !schema.trim().equals(""))
			return schema.trim().toUpperCase() + "." + str.trim().toUpperCase();
		else
			return str.trim().toUpperCase();
	}

	public void initIndex()
    throws Exception
	{
		List<Index> indexList = new ArrayList<>();
		List<String> columnNameSet = new ArrayList<>();
		List<String> tbnNameSet = new ArrayList<>();
		for(Table table:initTables.values()){
		String tbn = table.getName().toUpperCase();
			if("KMS_DISK".equals(tbn)) {
				columnNameSet.add("ID");
				tbnNameSet.add(tbn);
			}
			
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
			Index index = new Index("index_"+tbnNameSet.get(i)+"_"+columnNameSet.get(i), tbnNameSet.get(i), columnNameSet.get(i), true, 3, "A");
			indexList.add(index);
		}

		for(Index index:indexList){
			DatabaseMetaData metaData = connection.getMetaData();
			ResultSet indexInfo = metaData.getIndexInfo(null, DbTypeUtil.getSchema(connection,DbUtil.getDBType(connection)), index.getTableName(), false, false);
			boolean isHaveIndex = false;
			while(indexInfo.next()){
				String index_name = indexInfo.getString("INDEX_NAME");
				if(index_name != null && index_name.equals(index.getName())) {
					isHaveIndex =  true;
					break;
				}
			}
	
			if(! isHaveIndex){
				definition.processChange(index);
			}
        }
	}

	protected ChangeLog compare(Table newTable, Table oldTable)
		throws Exception
	{
		ChangeLog log = new ChangeLog();
		if (oldTable == null)
		{
			AddTableChange change = new AddTableChange(newTable);
			log.getChanges().add(change);
		} else
		if (!newTable.equals(oldTable))
		{
			for (Iterator<Column> iterator = newTable.getColumns().iterator(); iterator.hasNext();)
			{
				Column newColumn = iterator.next();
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

	public void initTables()
		throws Exception
	{
		for (Iterator<Map.Entry<String, Table>> iterator = initTables.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry<String, Table> entry = iterator.next();
			Table table = entry.getValue();
			Table dbTable = getDBTable(table.getName());
			ChangeLog log = compare(table, dbTable);
			definition.processChanges(log);
		}

	}
}
