package com.almevio.km.common.schema.dao;

import cn.myapps.common.model.table.Table;
import cn.myapps.designtime.table.ddlutil.dm.DmSQLTableDefinition;
import cn.myapps.util.DbTypeUtil;

import java.sql.Connection;

/**
 * Ties the schema check to DM: after the shared tables are built, the constructor sets the label,
 * the DbTypeUtil schema and a DM table definition, and lookups read through DbTypeUtil.
 */
public class DMSchemaDAO extends AbstractSchemaDAO
{

	public DMSchemaDAO(Connection connection)
		throws Exception
	{
		super(connection);
		dbType = "DM: ";
		schema = DbTypeUtil.getSchema(connection, "DM");
		definition = new DmSQLTableDefinition(connection);
	}

	@Override
	protected Table getDBTable(String tableName)
	{
		return DbTypeUtil.getTable(tableName, "DM", connection);
	}
}
