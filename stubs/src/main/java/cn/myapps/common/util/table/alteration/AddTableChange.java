/* Stand-in for the myapps platform's DDL change "create a table". */
package cn.myapps.common.util.table.alteration;

import cn.myapps.common.model.table.Table;

public class AddTableChange {

    private final Table table;

    public AddTableChange(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }
}
