/*
 * Implements the JDBC side of AttachmentHistoryDAO for the KMS_FILE_HISTORY table, turning
 * AttachmentHistory objects into parameterised INSERT, UPDATE and SELECT statements run through
 * the inherited jdbcTemplate. Both write paths share setProperties(PreparedStatement, ...), which
 * binds eleven columns in one fixed order. The column lists in create and update must therefore
 * keep that order. Reads map rows back through setProperties(AttachmentHistory, ResultSet) or
 * FileHistoryRowMapper, which read the same columns by name. Single-row lookups return null when
 * nothing matches.
 */
package com.almevio.km.history.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.history.model.AttachmentHistory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractAttachmentHistoryDAO extends AbstractJdbcBaseDAO implements AttachmentHistoryDAO {

    private static final Logger log = LoggerFactory.getLogger(AbstractAttachmentHistoryDAO.class);

    /**
     * Sets the inherited tableName to this entity's table; every statement here takes its table
     * name from getFullTableName().
     */
    public AbstractAttachmentHistoryDAO() {
        tableName = "KMS_FILE_HISTORY";
    }

    public IEntity create(IEntity entity) throws Exception {
        AttachmentHistory history = (AttachmentHistory) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO ");
        sql.append(getFullTableName());
        // Placeholders are filled by position, not by name, so this column order must match the
        // binding order in setProperties.
        sql.append(" (ID,USER_ID,USER_NAME,CREATE_TIME,TITLE,SOURCE_ID,FILE_SIZE,PATH,TMP,VERSION_NO,MD5)");
        sql.append(" VALUES ");
        sql.append(" (?,?,?,?,?,?,?,?,?,?,?) ");
        log.debug("{}",sql);
        try {
            jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                public void setValues(PreparedStatement stmt) throws SQLException {
                    setProperties(stmt, history);
                }
            });
        } finally {
        }
        // Returns the same object it was given; no ID is generated here, so the ID is whatever the
        // caller set before the insert.
        return entity;
    }

    public void remove(String id) throws Exception {
        String sql = "DELETE FROM " + getFullTableName() + " WHERE ID=?";
        try {
            log.debug("{}",sql);
            // An id with no matching row raises no error, and the affected-row count is ignored.
            jdbcTemplate.update(sql, new Object[] { id });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
        }
    }

    public IEntity update(IEntity entity) throws Exception {
        AttachmentHistory history  = (AttachmentHistory) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE ");
        sql.append(getFullTableName());
        sql.append(" SET ");
        // Sets all eleven columns, ID included, in the same order as the INSERT, so setProperties
        // fills placeholders 1 to 11 unchanged.
        sql.append(" ID=?,USER_ID=?,USER_NAME=?,CREATE_TIME=?,TITLE=?,SOURCE_ID=?,FILE_SIZE=?,PATH=?,TMP=? ,VERSION_NO=?,MD5=? ");
        sql.append(" WHERE ");
        sql.append(" ID=? ");
        log.debug("{}",sql);
        try {
            jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                public void setValues(PreparedStatement stmt) throws SQLException {
                    setProperties(stmt, history);
                    // parameter for the WHERE clause
                    stmt.setString(12, history.getId());
                }
            });

        } finally {
        }
        return entity;
    }

    public IEntity find(String id) throws Exception {

        String sql = "SELECT * FROM " + getFullTableName() + " WHERE ID=?";
        log.debug("{}",sql);
        try {
            AttachmentHistory history = jdbcTemplate.query(sql, new Object[] { id }, new ResultSetExtractor<AttachmentHistory>() {
                @Override
                public AttachmentHistory extractData(ResultSet rs) throws SQLException, DataAccessException {
                    AttachmentHistory u = null;
                    // Only the first row is read; with no row the extractor returns null.
                    if (rs.next()) {
                        u = new AttachmentHistory();
                        setProperties(u, rs);
                    }
                    return u;

                }
            });
            return history;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
        }
    }

    public List<AttachmentHistory> listFileHistoryBySourceId(String sourceId) throws Exception{
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM ");
        sql.append(this.getFullTableName());
        sql.append(" WHERE ");
        sql.append(" SOURCE_ID = ? ");
        sql.append(" ORDER BY ");
        // Newest version first: versions 1, 2 and 3 come back as 3, 2, 1, and a source with no
        // rows gives an empty list.
        sql.append(" VERSION_NO DESC ");
        log.debug("{}",sql);
        try{
            return jdbcTemplate.query(sql.toString(),new FileHistoryRowMapper(),new Object[]{sourceId});
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public AttachmentHistory hasTmpAttachment(String sourceId) throws Exception{
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM ");
        sql.append(this.getFullTableName());
        sql.append(" WHERE ");
        sql.append(" SOURCE_ID = ? ");
        sql.append(" AND TMP = ? ");
        log.debug("{}",sql);
        try{
            // TMP is bound from a Java boolean true; only the first matching row is returned, or
            // null when the source has no row with TMP true.
            AttachmentHistory history = jdbcTemplate.query(sql.toString(),new Object[]{sourceId,true},new ResultSetExtractor<AttachmentHistory>(){
                @Override
                public AttachmentHistory extractData(ResultSet rs) throws SQLException, DataAccessException {
                    AttachmentHistory u = null;
                    if (rs.next()) {
                        u = new AttachmentHistory();
                        setProperties(u,rs);
                    }
                    return u;
                }
            });
            return history;
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public int getLatestVersionBySourceId(String sourceId) throws Exception{
        StringBuffer sql = new StringBuffer();
        // COALESCE turns the no-row case into 0. A source with versions 1 to 3 yields 3, and an
        // unknown source yields 0 rather than a null that would fail when unboxed to int.
        sql.append(" SELECT COALESCE(MAX(VERSION_NO), 0) FROM ");
        sql.append(this.getFullTableName());
        sql.append(" WHERE ");
        sql.append(" SOURCE_ID = ? ");
        log.debug("{}",sql);
        return  jdbcTemplate.queryForObject(sql.toString(),Integer.class,new Object[]{sourceId});
    }

    public AttachmentHistory findByVersionAndSourceId(int version,String sourceId) throws Exception{
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM ");
        sql.append(this.getFullTableName());
        sql.append(" WHERE ");
        sql.append(" SOURCE_ID = ? ");
        sql.append(" AND VERSION_NO= ? ");
        log.debug("{}",sql);
        try {
            // Arguments are bound in SQL placeholder order, sourceId then version, which is the
            // reverse of the method's parameter order.
            AttachmentHistory history = jdbcTemplate.query(sql.toString(),new Object[]{sourceId,version},new ResultSetExtractor<AttachmentHistory>(){
                @Override
                public AttachmentHistory extractData(ResultSet rs) throws SQLException, DataAccessException {
                    AttachmentHistory u = null;
                    if (rs.next()) {
                        u = new AttachmentHistory();
                        setProperties(u,rs);
                    }
                    return u;
                }
            });
            return history;
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public void clearTmp() throws Exception{
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE ");
        sql.append(this.getFullTableName());
        sql.append(" SET ");
        // No WHERE clause: every row in the table has TMP cleared, not just the rows of one
        // source.
        sql.append(" TMP=false  ");
        log.debug("{}",sql);
        jdbcTemplate.update(sql.toString());
    }

    void setProperties(PreparedStatement stmt, AttachmentHistory history) {
        try {
            // Pre-increment makes the first bind index 1, matching JDBC's 1-based parameters, and
            // the last one 11.
            int index = 0;
            stmt.setString(++index, history.getId());
            stmt.setString(++index, history.getUserId());
            stmt.setString(++index, history.getUserName());
            stmt.setTimestamp(++index, new Timestamp(history.getCreateTime().getTime()));
            stmt.setString(++index, history.getTitle());
            stmt.setString(++index, history.getSourceId());
            stmt.setString(++index, history.getSize());
            stmt.setString(++index, history.getPath());
            stmt.setBoolean(++index, history.isTmp());
            stmt.setInt(++index, history.getVersion());
            stmt.setString(++index, history.getMd5());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    void setProperties(AttachmentHistory history, ResultSet rs) {
        try {
            history.setId(rs.getString("ID"));
            history.setUserId(rs.getString("USER_ID"));
            history.setUserName(rs.getString("USER_NAME"));
            history.setCreateTime(rs.getTimestamp("CREATE_TIME"));
            history.setTitle(rs.getString("TITLE"));
            history.setSourceId(rs.getString("SOURCE_ID"));
            history.setSize(rs.getString("FILE_SIZE"));
            history.setPath(rs.getString("PATH"));
            // For SQL NULL, JDBC getBoolean returns false and getInt returns 0, so a missing TMP
            // or VERSION_NO reads as not temporary or as version 0.
            history.setTmp(rs.getBoolean("TMP"));
            history.setVersion(rs.getInt("VERSION_NO"));
            history.setMd5(rs.getString("MD5"));
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Maps the same columns as setProperties(AttachmentHistory, ResultSet) for multi-row queries.
     * Unlike that method, it lets a SQLException propagate to JdbcTemplate. As an inner class, it
     * is created from an instance method, with this DAO as its enclosing instance.
     */
    public class FileHistoryRowMapper implements RowMapper<AttachmentHistory>{
        @Override
        public AttachmentHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
            AttachmentHistory history =  new AttachmentHistory();
            history.setId(rs.getString("ID"));
            history.setUserId(rs.getString("USER_ID"));
            history.setUserName(rs.getString("USER_NAME"));
            history.setCreateTime(rs.getTimestamp("CREATE_TIME"));
            history.setTitle(rs.getString("TITLE"));
            history.setSourceId(rs.getString("SOURCE_ID"));
            history.setSize(rs.getString("FILE_SIZE"));
            history.setPath(rs.getString("PATH"));
            history.setTmp(rs.getBoolean("TMP"));
            history.setVersion(rs.getInt("VERSION_NO"));
            history.setMd5(rs.getString("MD5"));
            return history;
        }
    }
}
