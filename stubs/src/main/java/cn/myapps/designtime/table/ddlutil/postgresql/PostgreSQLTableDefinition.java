/*
 * Stand-in for the myapps platform's PostgreSQL DDL runner: CREATE TABLE, ALTER TABLE ADD COLUMN and CREATE INDEX with unquoted
 * names; BOOLEAN for BIT, TEXT for CLOB/LONGVARCHAR, BIGINT for "15,0"; index names unique per table.
 */
package cn.myapps.designtime.table.ddlutil.postgresql;

import cn.myapps.common.model.table.Column;
import cn.myapps.common.model.table.Index;
import cn.myapps.common.model.table.Table;
import cn.myapps.common.util.table.alteration.AddColumnChange;
import cn.myapps.common.util.table.alteration.AddTableChange;
import cn.myapps.designtime.table.ddlutil.AbstractTableDefinition;
import cn.myapps.designtime.table.ddlutil.ChangeLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class PostgreSQLTableDefinition extends AbstractTableDefinition {

    public PostgreSQLTableDefinition(Connection connection) {
        super(connection);
    }

    @Override
    public void processChanges(ChangeLog log) throws Exception {
        for (Object change : log.getChanges()) {
            if (change instanceof AddTableChange) {
                execute(createTable(((AddTableChange) change).getTable()));
            } else if (change instanceof AddColumnChange) {
                AddColumnChange add = (AddColumnChange) change;
                execute("ALTER TABLE " + add.getTable().getName() + " ADD COLUMN " + columnDefinition(add.getColumn()));
            }
        }
    }

    @Override
    public void processChange(Index index) throws Exception {
        String name = ("idx_" + index.getTableName() + "_" + index.getColumnName()).toLowerCase();
        execute("CREATE " + (index.isNonUnique() ? "" : "UNIQUE ") + "INDEX IF NOT EXISTS " + name + " ON "
                + index.getTableName() + " (" + index.getColumnName() + ")");
    }

    private String createTable(Table table) {
        List<String> parts = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (Column column : table.getColumns()) {
            parts.add(columnDefinition(column));
            if (column.isPrimaryKey()) {
                keys.add(column.getName());
            }
        }
        if (!keys.isEmpty()) {
            parts.add("PRIMARY KEY (" + String.join(", ", keys) + ")");
        }
        return "CREATE TABLE IF NOT EXISTS " + table.getName() + " (" + String.join(", ", parts) + ")";
    }

    private String columnDefinition(Column column) {
        return column.getName() + " " + type(column) + (column.isNotNull() ? " NOT NULL" : "");
    }

    private String type(Column column) {
        String size = column.getSize();
        switch (column.getSqlType()) {
            case Types.VARCHAR:
                return size == null ? "VARCHAR" : "VARCHAR(" + size + ")";
            case Types.INTEGER:
                return "15,0".equals(size) ? "BIGINT" : "INTEGER";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.BIT:
                return "BOOLEAN";
            case Types.CLOB:
            case Types.LONGVARCHAR:
                return "TEXT";
            default:
                throw new IllegalArgumentException("no PostgreSQL type for column " + column.getName());
        }
    }

    private void execute(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
