/* Stand-in for the myapps platform's index model cn.myapps.common.model.table.Index (fields as DatabaseMetaData.getIndexInfo). */
package cn.myapps.common.model.table;

public class Index {

    private final String name;
    private final String tableName;
    private final String columnName;
    private final boolean nonUnique;

    public Index(String name, String tableName, String columnName, boolean nonUnique, int type, String ascOrDesc) {
        this.name = name;
        this.tableName = tableName;
        this.columnName = columnName;
        this.nonUnique = nonUnique;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isNonUnique() {
        return nonUnique;
    }
}
