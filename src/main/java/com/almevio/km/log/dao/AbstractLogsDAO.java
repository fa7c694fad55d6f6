/*
 * Reads and writes log rows in the KMS_LOGS table through the inherited jdbcTemplate. The inner
 * LogsSql class builds one filtered SELECT together with its ordered parameter list, and all three
 * query methods reuse it: queryLogs adds paging and a row count, queryTotal only counts, and query
 * returns every match. Inserts and updates share setStmtProperties, which works because both
 * statements list their eleven placeholders in the same column order with ID last. Rows become
 * Logs objects through LogsRowMapper for lists and through setProperties for a single lookup.
 */
package com.almevio.km.log.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.log.model.Logs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * DAO 日志实现类
 * 
 */
public abstract class AbstractLogsDAO extends AbstractJdbcBaseDAO implements LogsDAO {

    private static final Logger log = LoggerFactory.getLogger(AbstractLogsDAO.class);

    /**
     * 构造方法
     */
    public AbstractLogsDAO() {
        // Sets the table name field inherited from AbstractJdbcBaseDAO; the SQL built in this
        // class names its table through getFullTableName.
        tableName = "KMS_LOGS";
    }

    @Override
    public DataPackage<Logs> queryLogs(String keyWord, Integer operation, String userId,
                                       String deptId, Date startDate, Date endDate,
                                       int linesPerPage, int pageNo) throws Exception {
        // Region is passed as null, so this search never filters by region, unlike queryTotal and
        // query.
        LogsSql logsSql = new LogsSql(keyWord, null, operation, userId, deptId, startDate, endDate);
        ArrayList<Object> listParameter = logsSql.getListParameter();
        String selectSql = logsSql.getSql();
        // The paged statement is bound with the same parameter array as the plain select, so
        // buildLimitString must not add placeholders of its own. Results come newest first by
        // CREATE_DATE.
        String sql = buildLimitString(selectSql, pageNo, linesPerPage, "CREATE_DATE", "DESC");
        // Counting the unpaged select as a subquery gives the total number of matches, not the
        // page size. With 57 matching rows, pageNo 2 and linesPerPage 10, the list holds at most
        // 10 rows while rowCount is 57.
        String countSql = "SELECT COUNT(*) FROM (" + selectSql + ") TB";
        DataPackage<Logs> dataPackage = new DataPackage<Logs>();
        List<Logs> list = new ArrayList<Logs>();
        int counts = 0;
        log.debug("{}", sql);
        try {

            list.addAll(this.jdbcTemplate.query(sql, listParameter.toArray(), new LogsRowMapper()));
            counts = this.jdbcTemplate.queryForObject(countSql, listParameter.toArray(),
                    Integer.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        dataPackage.setPageNo(pageNo);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setDatas(list);
        dataPackage.setRowCount(counts);
        return dataPackage;
    }

    @Override
    public IEntity create(IEntity entity) throws Exception {
        final Logs logs = (Logs) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO ");
        sql.append(this.getFullTableName());
        // setStmtProperties binds values in this column order, with ID as placeholder 11.
        // Reordering one without the other stores values in the wrong columns.
        sql.append(
                " (  DEPT_NAME, RESOURCE_ID, CREATOR, CREATOR_ID, DEPT_ID, RESOURCE_NAME, OPERATION_TYPE, RESOURCE_TYPE, CREATE_DATE,REGION, ID )  values  (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?) ");
        log.debug("{}", sql.toString());
        try {
            this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                public void setValues(PreparedStatement stmt) throws SQLException {
                    setStmtProperties(stmt, logs);
                }
            });
        } catch (Exception e) {
            throw e;
        }
        // The same object passed in is returned; nothing is read back from the database.
        return entity;
    }

    @Override
    public IEntity find(String id) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM ").append(this.getFullTableName()).append(" WHERE id=?");
        log.debug("{}", sql);
        try {
            // The extractor reads at most the first row and returns null when the id matches
            // nothing, so callers must handle a null result.
            return this.jdbcTemplate.query(sql.toString(), new Object[] { id },
                    new ResultSetExtractor<Logs>() {
                        @Override
                        public Logs extractData(ResultSet rs)
                                throws SQLException, DataAccessException {
                            Logs u = null;
                            if (rs.next()) {
                                u = new Logs();
                                setProperties(u, rs);
                            }
                            return u;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void remove(final String pk) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append(" DELETE FROM ").append(this.getFullTableName()).append(" WHERE id=?");
        log.debug("{}", sql);
        try {
            // The affected row count is ignored, so deleting an id that does not exist completes
            // without error.
            this.jdbcTemplate.update(sql.toString(), new Object[] { pk });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    @Override
    public IEntity update(IEntity entity) throws Exception {
        final Logs logs = (Logs) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE ");
        sql.append(this.getFullTableName());
        // Ten SET placeholders followed by ID in the WHERE clause give the same eleven-position
        // layout as the insert, which lets setStmtProperties serve both statements.
        sql.append(
                " SET  DEPT_NAME = ? , RESOURCE_ID = ? , CREATOR = ? , CREATOR_ID = ? , DEPT_ID = ? , RESOURCE_NAME = ? , OPERATION_TYPE = ? , RESOURCE_TYPE = ? , CREATE_DATE = ? , REGION = ? WHERE ID = ? ");
        log.debug("{}", sql.toString());
        try {
            this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                public void setValues(PreparedStatement stmt) throws SQLException {
                    setStmtProperties(stmt, logs);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return entity;

    }

    /**
     * Builds the filtered select and its parameters together in the constructor. Each appended
     * placeholder is matched by a value added in the same step, which keeps their orders aligned.
     */
    private class LogsSql {
        String sql;
        ArrayList<Object> listParameter = new ArrayList<>();

        public LogsSql(String keyWord, Integer region, Integer operation, String userId,
                String deptId, Date startDate, Date endDate) {
            StringBuffer selectSql = new StringBuffer();
            selectSql.append(" SELECT * FROM ");
            selectSql.append(getFullTableName());
            // The always-true condition lets every optional filter start with AND, whether or not
            // an earlier one was added. For userId "u1" and operation 3 alone, the result is
            // SELECT * FROM the full table name WHERE 1 = 1 AND CREATOR_ID = ? AND OPERATION_TYPE
            // = ? with parameters [u1, 3].
            selectSql.append(" WHERE 1 = 1 ");
            if (region != null) {
                selectSql.append(" AND REGION =  ? ");
                listParameter.add(region);
            }
            // String filters are skipped when StringUtil.isBlank reports them blank, while Integer
            // and Date filters are skipped only when null.
            if (!StringUtil.isBlank(userId)) {
                selectSql.append(" AND CREATOR_ID = ? ");
                listParameter.add(userId);
            }
            if (!StringUtil.isBlank(deptId)) {
                selectSql.append(" AND DEPT_ID = ? ");
                listParameter.add(deptId);
            }
            if (!StringUtil.isBlank(keyWord)) {
                selectSql.append(" AND RESOURCE_NAME LIKE ? ");
                // The keyword is wrapped in % signs for a substring match, so "plan" matches a
                // RESOURCE_NAME of "project plan v2".
                listParameter.add("%" + keyWord + "%");
            }
            if (operation != null) {
                selectSql.append(" AND OPERATION_TYPE =  ? ");
                listParameter.add(operation);
            }
            // Both date bounds are inclusive, and either may be given alone for an open-ended
            // range.
            if (startDate != null) {
                selectSql.append(" AND CREATE_DATE >=  ? ");
                listParameter.add(startDate);
            }
            if (endDate != null) {
                selectSql.append(" AND CREATE_DATE <=  ? ");
                listParameter.add(endDate);
            }
            this.sql = selectSql.toString();
        }

        public String getSql() {
            return sql;
        }

        public ArrayList<Object> getListParameter() {
            return listParameter;
        }
    }

    /**
     * Used for multi-row queries; it maps the same columns as setProperties but lets a
     * SQLException propagate to the caller.
     */
    private class LogsRowMapper implements RowMapper<Logs> {

        @Override
        public Logs mapRow(ResultSet rs, int rowNum) throws SQLException {
            Logs logs = new Logs();
            logs.setDeptName(rs.getString("DEPT_NAME"));
            logs.setResourceId(rs.getString("RESOURCE_ID"));
            logs.setCreator(rs.getString("CREATOR"));
            logs.setCreatorId(rs.getString("CREATOR_ID"));
            logs.setDeptId(rs.getString("DEPT_ID"));
            logs.setResourceName(rs.getString("RESOURCE_NAME"));
            // getInt returns 0 for a SQL NULL, so a missing OPERATION_TYPE, RESOURCE_TYPE or
            // REGION comes back as 0.
            logs.setOperationType(rs.getInt("OPERATION_TYPE"));
            logs.setId(rs.getString("ID"));
            logs.setResourceType(rs.getInt("RESOURCE_TYPE"));
            logs.setCreateDate(rs.getTimestamp("CREATE_DATE"));
            logs.setRegion(rs.getInt("REGION"));
            return logs;
        }

    }

    /**
     * 按部门，按日期查询，查询日志记录总数
     */
    @Override
    public long queryTotal(Integer region, Integer operationType, String deptId, String userId,
            Date startDate, Date endDate) throws Exception {
        // The keyword is null here, so the count can filter by region but never by resource name.
        LogsSql logsSql = new LogsSql(null, region, operationType, userId, deptId, startDate,
                endDate);
        ArrayList<Object> listParameter = logsSql.getListParameter();
        String countSql = "SELECT COUNT(*) FROM (" + logsSql.getSql() + ") TB";
        log.debug("{}", countSql);
        try {
            // A failing count query is printed and reported as 0 instead of being thrown, so a
            // result of 0 may also mean the query failed.
            return this.jdbcTemplate.queryForObject(countSql, listParameter.toArray(), Long.class);

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 按部门，按日期查询日志
     */
    @Override
    public List<Logs> query(Integer region, Integer operationType, String deptId, String userId,
            Date startDate, Date endDate) throws Exception {
        List<Logs> list = new ArrayList<Logs>();
        // Uses the same filters as queryTotal, but without paging or ORDER BY, so every matching
        // row is loaded and the database decides their order.
        LogsSql logsSql = new LogsSql(null, region, operationType, userId, deptId, startDate,
                endDate);
        ArrayList<Object> listParameter = logsSql.getListParameter();
        String sql = logsSql.getSql();
        log.debug("{}", sql);
        try {
            list.addAll(
                    this.jdbcTemplate.query(sql, listParameter.toArray(), new LogsRowMapper()));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return list;
    }

    /**
     * 为预编译sql设置参数
     *
     * @param stmt
     * @param logs
     */
    private void setStmtProperties(PreparedStatement stmt, Logs logs) {
        try {
            // Positions 1 to 11 follow the column order of both the INSERT and the UPDATE
            // statements. ID is bound last because it is the final insert column and the WHERE
            // parameter of the update.
            stmt.setString(1, logs.getDeptName());
            stmt.setString(2, logs.getResourceId());
            stmt.setString(3, logs.getCreator());
            stmt.setString(4, logs.getCreatorId());
            stmt.setString(5, logs.getDeptId());
            stmt.setString(6, logs.getResourceName());
            stmt.setInt(7, logs.getOperationType());
            stmt.setInt(8, logs.getResourceType());
            stmt.setTimestamp(9, DateUtil.getTimestampByDate(logs.getCreateDate()));
            stmt.setInt(10, logs.getRegion());
            stmt.setString(11, logs.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从结果集设置日志属性
     *
     * @param logs
     * @param rs
     */
    void setProperties(Logs logs, ResultSet rs) {
        try {
            // Used by find for a single row. Columns are read by name, so their order in the
            // select does not matter.
            logs.setDeptName(rs.getString("DEPT_NAME"));
            logs.setResourceId(rs.getString("RESOURCE_ID"));
            logs.setCreator(rs.getString("CREATOR"));
            logs.setCreatorId(rs.getString("CREATOR_ID"));
            logs.setDeptId(rs.getString("DEPT_ID"));
            logs.setResourceName(rs.getString("RESOURCE_NAME"));
            logs.setOperationType(rs.getInt("OPERATION_TYPE"));
            logs.setId(rs.getString("ID"));
            logs.setResourceType(rs.getInt("RESOURCE_TYPE"));
            logs.setCreateDate(rs.getTimestamp("CREATE_DATE"));
            logs.setRegion(rs.getInt("REGION"));
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

}
