/*
 * Ties the schema check to DB2: after the shared tables are built, the constructor sets the label,
 * the DbUtil schema and a DB2 table definition, and lookups read through DbUtil.
 */
package com.almevio.km.common.schema.dao;

import cn.myapps.common.model.table.Table;
import cn.myapps.common.util.DbUtil;
import cn.myapps.designtime.table.ddlutil.db2.DB2TableDefinition;

import java.sql.Connection;

public class DB2SchemaDAO extends AbstractSchemaDAO
{

	public DB2SchemaDAO(Connection connection)
		throws Exception
	{
		super(connection);
		dbType = "DB2: ";
		schema = DbUtil.getSchema(connection, "DB2");
		definition = new DB2TableDefinition(connection);
	}

	@Override
	protected Table getDBTable(String tableName)
	{
		return DbUtil.getTable(tableName, "DB2", connection);
	}
}
