/* Stand-in for the myapps platform's cn.myapps.util.DbTypeUtil: hands on to DbUtil. */
package cn.myapps.util;

import cn.myapps.common.model.table.Table;
import cn.myapps.common.util.DbUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class DbTypeUtil {

    public static String getSchema(Connection conn, String dbType) throws SQLException {
        return DbUtil.getSchema(conn, dbType);
    }

    public static Table getTable(String tableName, String dbType, Connection conn) {
        return DbUtil.getTable(tableName, dbType, conn);
    }
}
