/*
 * Adapts the shared schema DAO base to PostgreSQL: the constructor fills the inherited type label,
 * schema and table definition from the given connection, and table lookups pass the "POSTGRESQL"
 * key to DbUtil.
 */
package com.almevio.km.common.schema.dao;

import cn.myapps.common.model.table.Table;
import cn.myapps.common.util.DbUtil;
import cn.myapps.designtime.table.ddlutil.postgresql.PostgreSQLTableDefinition;

import java.sql.Connection;

public class PostgreSQLSchemaDAO extends AbstractSchemaDAO {

	public PostgreSQLSchemaDAO(Connection conn) throws Exception {
		super(conn);
		this.dbType = "PostgreSQL: ";
		this.schema = DbUtil.getSchema(conn,"POSTGRESQL");
		this.definition = new PostgreSQLTableDefinition(conn);
	}

	@Override
	protected Table getDBTable(String tableName) {
		return DbUtil.getTable(tableName,"POSTGRESQL", this.connection);
	}


}
