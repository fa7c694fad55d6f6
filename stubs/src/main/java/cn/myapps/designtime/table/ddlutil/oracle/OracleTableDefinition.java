/* Stand-in for the myapps platform's Oracle DDL runner: not supported here (only PostgreSQL is). */
package cn.myapps.designtime.table.ddlutil.oracle;

import cn.myapps.designtime.table.ddlutil.AbstractTableDefinition;

import java.sql.Connection;

public class OracleTableDefinition extends AbstractTableDefinition {

    public OracleTableDefinition(Connection connection) {
        super(connection);
    }
}
