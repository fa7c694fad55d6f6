/* Stand-in for the myapps platform's MySQL DDL runner: not supported here (only PostgreSQL is). */
package cn.myapps.designtime.table.ddlutil.mysql;

import cn.myapps.designtime.table.ddlutil.AbstractTableDefinition;

import java.sql.Connection;

public class MysqlTableDefinition extends AbstractTableDefinition {

    public MysqlTableDefinition(Connection connection) {
        super(connection);
    }
}
