/* Stand-in for the myapps platform's DM DDL runner: not supported here (only PostgreSQL is). */
package cn.myapps.designtime.table.ddlutil.dm;

import cn.myapps.designtime.table.ddlutil.AbstractTableDefinition;

import java.sql.Connection;

public class DmSQLTableDefinition extends AbstractTableDefinition {

    public DmSQLTableDefinition(Connection connection) {
        super(connection);
    }
}
