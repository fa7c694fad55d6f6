/*
 * Adapts the shared schema DAO base to Oracle: the constructor fills the inherited type label,
 * schema and table definition from the given connection, and table lookups pass the "ORACLE" key
 * to DbUtil.
 */
package com.almevio.km.common.schema.dao;

import cn.myapps.common.model.table.Table;
import cn.myapps.common.util.DbUtil;
import cn.myapps.designtime.table.ddlutil.oracle.OracleTableDefinition;

import java.sql.Connection;

public class OraclelSchemaDAO extends AbstractSchemaDAO {

	public OraclelSchemaDAO(Connection conn) throws Exception {
		super(conn);
		this.dbType = "ORACLE: ";
		this.schema = DbUtil.getSchema(conn,"ORACLE");
		this.definition = new OracleTableDefinition(conn);
	}

	@Override
	protected Table getDBTable(String tableName) {
		return DbUtil.getTable(tableName,"ORACLE", this.connection);
	}

}
