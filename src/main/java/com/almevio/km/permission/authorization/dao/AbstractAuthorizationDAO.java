/*
 * Reads and writes authorization rows in the KMS_AUTHORIZATION table through Spring's
 * JdbcTemplate. Insert and update share one statement setter that binds the same fourteen values
 * in the same order, with ID last. Two mappers turn rows back into Authorization objects. Target
 * ids and operations are stored as JSON array text, converted by string2Array and array2String.
 * The paged query also builds a count over the same filter, so callers get one page and the total
 * row count together.
 */
package com.almevio.km.permission.authorization.dao;

import cn.myapps.util.json.JsonTmpUtil;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.permission.authorization.model.Authorization;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractAuthorizationDAO extends AbstractJdbcBaseDAO {

    private static final Logger log = LoggerFactory.getLogger(AbstractAuthorizationDAO.class);

    public AbstractAuthorizationDAO() {
        this.tableName = "KMS_AUTHORIZATION";
    }

    /**
     * Returns one page of authorizations for a resource, newest CREATE_DATE first, together with
     * the total number of matching rows; fileId is matched against RESOURCE_ID.
     */
    public DataPackage<Authorization> queryAuthorizationByResourceId(String fileId, int linesPerPage, int pageNo) throws Exception {

        DataPackage<Authorization> dataPackage = new DataPackage<>();

        StringBuffer tmpSql = new StringBuffer();
        tmpSql.append(" SELECT * FROM ").append(this.getFullTableName()).append(" WHERE RESOURCE_ID = ?");

        String sql = tmpSql.toString();

        // The count query wraps the unpaged SQL, so it must be built before buildLimitString adds
        // paging; otherwise the total would cover at most one page.
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        sql = buildLimitString(sql, pageNo, linesPerPage, "CREATE_DATE", "DESC");

        List<Authorization> list = new ArrayList<Authorization>();
        int counts = 0;

        log.debug("{}", sql);

        try {
            List<Object> listParameter = new ArrayList<Object>();
            // The single bound value serves both queries, since each has exactly one placeholder.
            listParameter.add(fileId);

            list.addAll(this.jdbcTemplate.query(sql, listParameter.toArray(), new AuthorizationRowMapper()));

            counts = this.jdbcTemplate.queryForObject(countSql, listParameter.toArray(), Integer.class);
        } catch (Exception e) {
            // Failures are printed and then rethrown unchanged, so callers still see the
            // exception.
            e.printStackTrace();
            throw e;
        }

        // pageNo and linesPerPage are echoed back as given. For example, 45 matches at 20 per page
        // gives rowCount 45 and up to 20 rows in datas.
        dataPackage.setPageNo(pageNo);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setDatas(list);
        dataPackage.setRowCount(counts);
        return dataPackage;
    }

    public IEntity create(final IEntity entity) throws Exception {
        final Authorization authorization = (Authorization) entity;

        StringBuffer sql = new StringBuffer();

        sql.append(" INSERT INTO ");
        sql.append(this.getFullTableName());
        // Column order here must match the indexes in setStmtProperties. ID comes last so the same
        // setter also serves update, where WHERE ID is the fourteenth placeholder.
        sql.append(" (  TARGET_NAME, CREATOR, RESOURCE_ID, TARGET_ID, END_DATE, CREATOR_ID, DESCRIPTION, OPERATIONS, SCOPE, START_DATE, CREATE_DATE, RESOURCE_TYPE, TIME_LIMIT_TYPE, ID )  values  (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");

        log.debug("{}", sql);

        try {
            try {
                this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                    public void setValues(PreparedStatement stmt) throws SQLException {
                        setStmtProperties(stmt, authorization);
                    }
                });
                // Returns the entity that was passed in; nothing is read back from the database
                // onto it.
                return entity;
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Looks up one authorization by id and returns null when no row matches.
     */
    public IEntity find(String id) throws Exception {
        StringBuffer _sql = new StringBuffer();
        _sql.append(" SELECT * FROM ").append(this.getFullTableName()).append(" WHERE id=?");
        String sql = _sql.toString();

        log.debug("{}", sql);

        try {
            try {
                Authorization authorization = this.jdbcTemplate.query(sql, new Object[]{id}, new ResultSetExtractor<Authorization>() {
                    public Authorization extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Authorization u = null;
                        // Only the first returned row is mapped.
                        if (rs.next()) {
                            u = new Authorization();
                            setProperties(u, rs);
                        }
                        return u;
                    }
                });
                return authorization;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Deletes the row with the given id; an id that matches no row deletes nothing and raises no
     * error here.
     */
    public void remove(final String pk) throws Exception {
        StringBuffer _sql = new StringBuffer();
        _sql.append(" DELETE FROM ").append(this.getFullTableName()).append(" WHERE id=?");
        String sql = _sql.toString();

        try {
            try {
                log.debug("{}", sql);
                jdbcTemplate.update(sql, new Object[]{pk});
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    public IEntity update(IEntity entity) throws Exception {

        final Authorization authorization = (Authorization) entity;
        StringBuffer sql = new StringBuffer();

        sql.append(" UPDATE ");
        sql.append(this.getFullTableName());
        // Every column except ID is overwritten, CREATE_DATE and CREATOR included. The entity must
        // therefore carry its full stored state, or those columns change to whatever it holds.
        sql.append(" SET  TARGET_NAME = ? , CREATOR = ? , RESOURCE_ID = ? , TARGET_ID = ? , END_DATE = ? , CREATOR_ID = ? , DESCRIPTION = ? , OPERATIONS = ? , SCOPE = ? , START_DATE = ? , CREATE_DATE = ? , RESOURCE_TYPE = ?  , TIME_LIMIT_TYPE = ? WHERE ID = ? ");

        log.debug("{}", sql);

        try {
            try {
                this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                    public void setValues(PreparedStatement stmt) throws SQLException {
                        setStmtProperties(stmt, authorization);
                    }
                });
                return entity;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Binds all fourteen placeholders shared by insert and update; array fields go in as JSON text
     * and dates as Timestamps through DateUtil.
     */
    private void setStmtProperties(PreparedStatement stmt, Authorization authorization) {
        try {
            stmt.setString(1, authorization.getTargetName());
            stmt.setString(2, authorization.getCreator());
            stmt.setString(3, authorization.getResourceId());
            stmt.setString(4, array2String(authorization.getTargetId()));
            stmt.setTimestamp(5, DateUtil.getTimestampByDate(authorization.getEndDate()));
            stmt.setString(6, authorization.getCreatorId());
            stmt.setString(7, authorization.getDescription());
            stmt.setString(8, array2String(authorization.getOperations()));
            stmt.setInt(9, authorization.getScope());
            stmt.setTimestamp(10, DateUtil.getTimestampByDate(authorization.getStartDate()));
            stmt.setTimestamp(11, DateUtil.getTimestampByDate(authorization.getCreateDate()));
            stmt.setInt(12, authorization.getResourceType());
            stmt.setString(13, authorization.getTimeLimitType());
            stmt.setString(14, authorization.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills an Authorization from the current row for find. Unlike AuthorizationRowMapper, it
     * reads the three date columns with getDate rather than getTimestamp.
     */
    void setProperties(Authorization authorization, ResultSet rs) {
        try {
            authorization.setTargetName(rs.getString("TARGET_NAME"));
            authorization.setCreator(rs.getString("CREATOR"));
            authorization.setResourceId(rs.getString("RESOURCE_ID"));
            authorization.setTargetId(string2Array(rs.getString("TARGET_ID")));
            authorization.setEndDate(rs.getDate("END_DATE"));
            authorization.setCreatorId(rs.getString("CREATOR_ID"));
            authorization.setDescription(rs.getString("DESCRIPTION"));
            authorization.setOperations(string2Array(rs.getString("OPERATIONS")));
            authorization.setScope(rs.getInt("SCOPE"));
            authorization.setId(rs.getString("ID"));
            authorization.setStartDate(rs.getDate("START_DATE"));
            authorization.setCreateDate(rs.getDate("CREATE_DATE"));
            authorization.setResourceType(rs.getInt("RESOURCE_TYPE"));
            authorization.setTimeLimitType(rs.getString("TIME_LIMIT_TYPE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row mapper for the paged list; its field mapping mirrors setProperties.
     */
    private static class AuthorizationRowMapper implements RowMapper<Authorization> {
        public Authorization mapRow(ResultSet rs, int rowNum) throws SQLException {
            Authorization authorization = new Authorization();

            authorization.setTargetName(rs.getString("TARGET_NAME"));
            authorization.setCreator(rs.getString("CREATOR"));
            authorization.setResourceId(rs.getString("RESOURCE_ID"));
            authorization.setTargetId(string2Array(rs.getString("TARGET_ID")));
            authorization.setEndDate(rs.getTimestamp("END_DATE"));
            authorization.setCreatorId(rs.getString("CREATOR_ID"));
            authorization.setDescription(rs.getString("DESCRIPTION"));
            authorization.setOperations(string2Array(rs.getString("OPERATIONS")));
            authorization.setScope(rs.getInt("SCOPE"));
            authorization.setId(rs.getString("ID"));
            authorization.setStartDate(rs.getTimestamp("START_DATE"));
            authorization.setCreateDate(rs.getTimestamp("CREATE_DATE"));
            authorization.setResourceType(rs.getInt("RESOURCE_TYPE"));
            authorization.setTimeLimitType(rs.getString("TIME_LIMIT_TYPE"));

            return authorization;
        }
    }

    /**
     * Parses stored JSON array text back into a String array: ["1","3"] becomes {"1","3"}. Null or
     * blank text gives null, not an empty array.
     */
    private static String[] string2Array(String str) {
        String[] result = null;
        if (!StringUtil.isBlank(str)) {
            JSONArray array = JsonTmpUtil.fromObject(str);
            result = new String[array.size()];
            array.toArray(result);
        }
        return result;
    }

    /**
     * Serializes a String array as JSON array text for storage. A null array is stored as null,
     * while an empty array becomes [].
     */
    private static String array2String(String[] arrays) {
        if (arrays != null) {
            JSONArray array = JsonTmpUtil.fromObject(arrays);
            return array.toString();
        }
        return null;
    }
}
