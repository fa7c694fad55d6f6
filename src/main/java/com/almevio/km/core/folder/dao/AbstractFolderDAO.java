/*
 * Reads and writes folder rows in KMS_FOLDER through Spring's JdbcTemplate and leaves parts such
 * as buildLimitString and updateLastModifyDate to database-specific subclasses like the DB2 one.
 * Every write goes through setStmtProperties. It binds eleven values in one fixed order that
 * matches both the INSERT column list and the UPDATE SET list followed by WHERE ID. Rows become
 * entities through setProperties for single-row lookups and through FolderEntityRowMapper for
 * lists; both mark each entity as a folder of size zero. Each query method prints the stack trace
 * of any exception and rethrows it unchanged.
 */
package com.almevio.km.core.folder.dao;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.core.folder.model.FolderEntity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * 文件夹数据访问层
 */
public abstract class AbstractFolderDAO extends AbstractJdbcBaseDAO implements FolderDAO {


    private static final Logger log = LoggerFactory.getLogger(AbstractFolderDAO.class);

    /**
     * Sets the inherited tableName before any query runs; every statement here names the table
     * through getFullTableName.
     */
    public AbstractFolderDAO() {
        this.tableName = "KMS_FOLDER";
    }

    /**
     * Returns the highest ORDER_NO among folders with the same parent and disk as the given
     * folder, or 0 when none match, thanks to COALESCE; e.g. siblings ordered 1 and 4 give 4.
     */
    public int findMaxOrderByFolder(FolderEntity folder) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT COALESCE(MAX(ORDER_NO),0) FROM ");
        sql.append(getFullTableName());
        sql.append(" WHERE  FOLDER_ID = ? AND DISK_ID = ?");

        try {
            ArrayList<Object> listParameter = new ArrayList<>();
            // Parameters follow placeholder order: parent id first, then disk id.
            listParameter.add(folder.getFolderId());
            listParameter.add(folder.getDiskId());
            return jdbcTemplate.queryForObject(sql.toString(), listParameter.toArray(), Integer.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the first matching row, or null when there is none; with several matches, which row
     * comes first is up to the database, since there is no ORDER BY.
     */
    public FolderEntity findFolderByTypeAndDiskId(final int type, final String diskId) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM ").append(getFullTableName()).append(" WHERE TYPE = ? AND DISK_ID = ?");
        log.debug("{}", sql.toString());
        try {
            return jdbcTemplate.query(sql.toString(), new Object[] {type, diskId},
                    new ResultSetExtractor<FolderEntity>() {
                        @Override
                        public FolderEntity extractData(ResultSet rs) throws SQLException, DataAccessException {
                            FolderEntity u = null;
                            if (rs.next()) {
                                u = new FolderEntity();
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

    /**
     * Runs one UPDATE per entity in a single JDBC batch, binding each one like update does, so
     * every listed column is overwritten for each folder; an empty list gives a batch of size
     * zero.
     */
    public void batchUpdate(final List<FolderEntity> folderList) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE ");
        sql.append(getFullTableName());
        sql.append(
                " SET  PATH = ? , CREATOR = ? , ORDER_NO = ? , NAME = ? , CREATOR_ID = ? , DISK_ID = ? , TYPE = ? , LAST_MODIFY_DATE = ? , FOLDER_ID = ? , CREATE_DATE = ? ");

        sql.append(" WHERE ID = ? ");

        log.debug("{}", sql.toString());
        try {
            jdbcTemplate.batchUpdate(sql.toString(), new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() {
                    return folderList.size();
                }

                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    FolderEntity folderEntity = folderList.get(i);
                    setStmtProperties(ps, folderEntity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns every folder on the disk as one flat list; the caller must rebuild the hierarchy
     * from folderId or path.
     */
    public List<FolderEntity> listFoldersByDiskId(final String diskId) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM ").append(getFullTableName()).append(" WHERE DISK_ID = ?");
        log.debug("{}", sql.toString());
        try {
            return jdbcTemplate.query(sql.toString(), new FolderEntityRowMapper(), diskId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Lists only the direct children, since FOLDER_ID holds the parent's id.
     */
    public List<FolderEntity> listFoldersByFolderId(final String folderId) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM ").append(getFullTableName()).append(" WHERE FOLDER_ID = ?");
        log.debug("{}", sql.toString());
        try {
            return jdbcTemplate.query(sql.toString(), new FolderEntityRowMapper(), folderId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 查询 path 以给定前缀开头的文件夹
     *
     * @param path
     * @return List<FolderEntity>
     */
    public List<FolderEntity> listFolderByPath(String path) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM ").append(getFullTableName()).append(" WHERE PATH like ? ");
        // The appended % turns LIKE into a prefix match, e.g. r/a matches both r/a itself and
        // r/a/b below it.
        String pathParam = path+"%";
        log.debug("{}", sql.toString());
        try {
            return jdbcTemplate.query(sql.toString(), new FolderEntityRowMapper(), pathParam);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public IEntity create(IEntity entity) throws Exception {
        // The caller must set the id, because it is bound from the entity as the last value and is
        // not generated here; the same instance is returned.
        final FolderEntity folder = (FolderEntity)entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO ");
        sql.append(getFullTableName());
        sql.append(
                " (  PATH, CREATOR, ORDER_NO, NAME, CREATOR_ID, DISK_ID, TYPE, LAST_MODIFY_DATE, FOLDER_ID, CREATE_DATE, ID )  values  (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
        log.debug("{}", sql.toString());
        try {
            jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt) throws SQLException {
                    setStmtProperties(stmt, folder);
                }
            });
            return folder;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw exception;
        }
    }

    @Override
    public IEntity find(String id) throws Exception {
        // Returns null rather than throwing when no row has this id.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM ").append(getFullTableName()).append(" WHERE id=?");
        log.debug("{}", sql.toString());
        try {
            return jdbcTemplate.query(sql.toString(), new Object[] {id}, new ResultSetExtractor<FolderEntity>() {
                @Override
                public FolderEntity extractData(ResultSet rs) throws SQLException, DataAccessException {
                    FolderEntity u = null;
                    if (rs.next()) {
                        u = new FolderEntity();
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

    /**
     * 按主键删除文件夹
     *
     * @param pk 主键
     */
    public void remove(final String pk) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" DELETE FROM ").append(getFullTableName()).append(" WHERE ID =?");
        try {
            log.debug("{}", sql.toString());
            jdbcTemplate.update(sql.toString(), new Object[] {pk});
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Overwrites every column, including creator and create date, with the entity's values, so the
     * caller must pass a fully loaded entity; the same instance is returned.
     */
    public IEntity update(IEntity entity) throws Exception {

        final FolderEntity folder = (FolderEntity)entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE ");
        sql.append(getFullTableName());
        sql.append(
                " SET  PATH = ? , CREATOR = ? , ORDER_NO = ? , NAME = ? , CREATOR_ID = ? , DISK_ID = ? , TYPE = ? , LAST_MODIFY_DATE = ? , FOLDER_ID = ? , CREATE_DATE = ? ");

        sql.append(" WHERE ID = ? ");

        log.debug("{}", sql.toString());
        try {
            jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt) throws SQLException {
                    setStmtProperties(stmt, folder);
                }
            });
            return entity;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This binding order is shared by create, update and batchUpdate: ten data columns, then ID.
     * Adding or reordering a column means changing all three SQL strings and this method together.
     */
    private void setStmtProperties(PreparedStatement stmt, FolderEntity folder) {
        try {
            int index = 1;
            stmt.setString(index++, folder.getPath());
            stmt.setString(index++, folder.getCreator());
            stmt.setInt(index++, folder.getOrderNo());
            stmt.setString(index++, folder.getName());
            stmt.setString(index++, folder.getCreatorId());
            stmt.setString(index++, folder.getDiskId());
            stmt.setInt(index++, folder.getType());
            // Both date columns are converted through DateUtil to SQL timestamps.
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(folder.getLastModifyDate()));
            stmt.setString(index++, folder.getFolderId());
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(folder.getCreateDate()));
            stmt.setString(index++, folder.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the single-row extractors in find and findFolderByTypeAndDiskId; its column mapping
     * must stay identical to FolderEntityRowMapper.
     */
    private void setProperties(FolderEntity folder, ResultSet rs) {
        try {
            folder.setCreator(rs.getString("CREATOR"));
            folder.setOrderNo(rs.getInt("ORDER_NO"));
            folder.setName(rs.getString("NAME"));
            folder.setCreatorId(rs.getString("CREATOR_ID"));
            folder.setDiskId(rs.getString("DISK_ID"));
            folder.setId(rs.getString("ID"));
            folder.setPath(rs.getString("PATH"));
            folder.setType(rs.getInt("TYPE"));
            folder.setLastModifyDate(rs.getTimestamp("LAST_MODIFY_DATE"));
            folder.setFolderId(rs.getString("FOLDER_ID"));
            folder.setCreateDate(rs.getTimestamp("CREATE_DATE"));
            folder.setFolder(true);// 表示不是文件，是文件夹
            // Folder rows carry no size, so size is fixed at 0.
            folder.setSize(0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stateless, so a new instance per query is enough; it mirrors setProperties for the list
     * queries.
     */
    private static class FolderEntityRowMapper implements RowMapper<FolderEntity> {
        @Override
        public FolderEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
            FolderEntity folder = new FolderEntity();
            folder.setCreator(rs.getString("CREATOR"));
            folder.setOrderNo(rs.getInt("ORDER_NO"));
            folder.setName(rs.getString("NAME"));
            folder.setCreatorId(rs.getString("CREATOR_ID"));
            folder.setDiskId(rs.getString("DISK_ID"));
            folder.setId(rs.getString("ID"));
            folder.setPath(rs.getString("PATH"));
            folder.setType(rs.getInt("TYPE"));
            folder.setLastModifyDate(rs.getTimestamp("LAST_MODIFY_DATE"));
            folder.setFolderId(rs.getString("FOLDER_ID"));
            folder.setCreateDate(rs.getTimestamp("CREATE_DATE"));
            folder.setFolder(true);
            folder.setSize(0L);
            return folder;
        }

    };


}
