/*
 * Stand-in for the myapps platform's DDL runner. Only PostgreSQL is supported here (PostgreSQLTableDefinition); the other
 * databases' definitions refuse.
 */
package cn.myapps.designtime.table.ddlutil;

import cn.myapps.common.model.table.Index;

import java.sql.Connection;

public abstract class AbstractTableDefinition {

    protected final Connection connection;

    protected AbstractTableDefinition(Connection connection) {
        this.connection = connection;
    }

    public void processChanges(ChangeLog log) throws Exception {
        throw new UnsupportedOperationException("DDL is supported for PostgreSQL only");
    }

    public void processChange(Index index) throws Exception {
        throw new UnsupportedOperationException("DDL is supported for PostgreSQL only");
    }
}
