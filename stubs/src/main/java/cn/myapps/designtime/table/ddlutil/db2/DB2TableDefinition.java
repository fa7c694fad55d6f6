/* Stand-in for the myapps platform's DB2 DDL runner: not supported here (only PostgreSQL is). */
package cn.myapps.designtime.table.ddlutil.db2;

import cn.myapps.designtime.table.ddlutil.AbstractTableDefinition;

import java.sql.Connection;

public class DB2TableDefinition extends AbstractTableDefinition {

    public DB2TableDefinition(Connection connection) {
        super(connection);
    }
}
