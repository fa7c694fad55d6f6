/*
 * Stand-in for the myapps platform's table model cn.myapps.common.model.table.Table. Names compare case-insensitively
 * (PostgreSQL keeps unquoted names in lower case).
 */
package cn.myapps.common.model.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Table {

    private final String name;
    private final List<Column> columns = new ArrayList<>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column findColumn(String columnName) {
        for (Column column : columns) {
            if (column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * 表名相同 (不区分大小写) 且列名相同
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Table)) {
            return false;
        }
        Table other = (Table) obj;
        if (!name.equalsIgnoreCase(other.name) || columns.size() != other.columns.size()) {
            return false;
        }
        for (Column column : columns) {
            if (other.findColumn(column.getName()) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toUpperCase());
    }
}
