/* Stand-in for the myapps platform's table column model cn.myapps.common.model.table.Column (DDL of the KMS tables). */
package cn.myapps.common.model.table;

public class Column {

    private final String id;
    private final String name;
    private final int sqlType;
    private final String size;
    private final boolean primaryKey;
    private final boolean notNull;

    public Column(String id, String name, int sqlType) {
        this(id, name, sqlType, null, false, false);
    }

    public Column(String id, String name, int sqlType, String size) {
        this(id, name, sqlType, size, false, false);
    }

    public Column(String id, String name, int sqlType, boolean primaryKey, boolean notNull) {
        this(id, name, sqlType, null, primaryKey, notNull);
    }

    private Column(String id, String name, int sqlType, String size, boolean primaryKey, boolean notNull) {
        this.id = id;
        this.name = name;
        this.sqlType = sqlType;
        this.size = size;
        this.primaryKey = primaryKey;
        this.notNull = notNull;
    }

    public String getName() {
        return name;
    }

    /** java.sql.Types 类型码 */
    public int getSqlType() {
        return sqlType;
    }

    /** 长度, 如 "4000"、"10,0"; 可为 null */
    public String getSize() {
        return size;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isNotNull() {
        return notNull;
    }
}
