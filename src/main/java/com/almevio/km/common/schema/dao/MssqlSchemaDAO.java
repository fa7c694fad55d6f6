/*
 * Adapts the shared schema DAO base to MS SQL Server: the constructor fills the inherited type
 * label, schema and table definition from the given connection, and table lookups pass the "MSSQL"
 * key to DbUtil.
 */
package com.almevio.km.common.schema.dao;

import cn.myapps.common.model.table.Table;
import cn.myapps.common.util.DbUtil;
import cn.myapps.designtime.table.ddlutil.mssql.MssqlTableDefinition;

import java.sql.Connection;

public class MssqlSchemaDAO extends AbstractSchemaDAO {

	public MssqlSchemaDAO(Connection conn) throws Exception {
		super(conn);
		this.dbType = "MS SQL Server: ";
		this.schema = DbUtil.getSchema(conn,"MSSQL");
		this.definition = new MssqlTableDefinition(conn);
	}

	@Override
	protected Table getDBTable(String tableName) {
		return DbUtil.getTable(tableName,"MSSQL", this.connection);
	}

}
