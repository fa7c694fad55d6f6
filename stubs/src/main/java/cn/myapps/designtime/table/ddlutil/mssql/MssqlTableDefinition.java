/* Stand-in for the myapps platform's SQL-Server DDL runner: not supported here (only PostgreSQL is). */
package cn.myapps.designtime.table.ddlutil.mssql;

import cn.myapps.designtime.table.ddlutil.AbstractTableDefinition;

import java.sql.Connection;

public class MssqlTableDefinition extends AbstractTableDefinition {

    public MssqlTableDefinition(Connection connection) {
        super(connection);
    }
}
