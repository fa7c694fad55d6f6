/* Stand-in for the myapps platform's DDL change "add a column to a table". */
package cn.myapps.common.util.table.alteration;

import cn.myapps.common.model.table.Column;
import cn.myapps.common.model.table.Table;

public class AddColumnChange {

    private final Table table;
    private final Column column;

    public AddColumnChange(Table table, Column column) {
        this.table = table;
        this.column = column;
    }

    public Table getTable() {
        return table;
    }

    public Column getColumn() {
        return column;
    }
}
