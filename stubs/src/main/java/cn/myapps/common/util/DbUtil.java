/* Stand-in for the myapps platform's cn.myapps.common.util.DbUtil: database type, schema and table look-up through JDBC metadata. */
package cn.myapps.common.util;

import cn.myapps.common.model.table.Column;
import cn.myapps.common.model.table.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class DbUtil {

    /**
     * 数据库类型, 如 "POSTGRESQL"
     */
    public static String getDBType(Connection conn) throws SQLException {
        return conn.getMetaData().getDatabaseProductName().toUpperCase(Locale.ROOT).replace(" ", "");
    }

    public static String getSchema(Connection conn, String dbType) throws SQLException {
        return conn.getSchema();
    }

    /**
     * 数据库中的表及其列; 不存在时为 null. PostgreSQL 中未加引号的名称以小写保存
     */
    public static Table getTable(String tableName, String dbType, Connection conn) {
        String name = "POSTGRESQL".equals(dbType) ? tableName.toLowerCase(Locale.ROOT) : tableName;
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            Table table = null;
            try (ResultSet rs = metaData.getColumns(null, conn.getSchema(), name, null)) {
                while (rs.next()) {
                    if (table == null) {
                        table = new Table(tableName);
                    }
                    table.addColumn(new Column("", rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
                }
            }
            return table;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
