/*
 * Adapts the shared schema DAO base to MySQL: the constructor fills the inherited type label,
 * schema and table definition from the given connection, and table lookups pass the "MYSQL" key to
 * DbUtil.
 */
package com.almevio.km.common.schema.dao;

import cn.myapps.common.model.table.Table;
import cn.myapps.common.util.DbUtil;
import cn.myapps.designtime.table.ddlutil.mysql.MysqlTableDefinition;

import java.sql.Connection;

public class MysqlSchemaDAO extends AbstractSchemaDAO {

	public MysqlSchemaDAO(Connection conn) throws Exception {
		super(conn);
		this.dbType = "MYSQL: ";
		this.schema = DbUtil.getSchema(conn,"MYSQL");
		this.definition = new MysqlTableDefinition(conn);
	}

	@Override
	protected Table getDBTable(String tableName) {
		return DbUtil.getTable(tableName,"MYSQL", this.connection);
	}

}
