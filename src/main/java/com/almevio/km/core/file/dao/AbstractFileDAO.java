/*
 * Reads and writes file records in the KMS_FILE table over Spring's JdbcTemplate, together with
 * the share, outside-share, edit and preview log tables linked to them. Each query is built as a
 * SQL string with ? placeholders while a parallel parameter list is filled in the same order, so
 * any change to one must be mirrored in the other. Paged queries wrap the unpaged SQL in a
 * COUNT(*) subquery to get the total and pass the SQL to the subclass's buildLimitString to get
 * one page. Mixed listings union KMS_FILE and KMS_FOLDER rows under one column layout, and the
 * FOLDER flag in that layout tells FileObjectRowMapper which entity to build. Writes bind their
 * values through setStmtProperties, and sort columns and modes from the caller go through
 * sortColumn and sortMode before they are pasted into SQL.
 */
package com.almevio.km.core.file.dao;

import cn.myapps.util.json.JsonTmpUtil;

import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.DateUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.file.model.ContributionFileCount;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.model.ShareRecord;
import com.almevio.km.core.folder.model.FolderEntity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import net.sf.json.JSONArray;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * Abstract only because of buildLimitString, so each concrete subclass decides the paging syntax.
 * The jdbcTemplate, tableName, getSchema and the table-name getters used throughout come from the
 * base DAO.
 */
public abstract class AbstractFileDAO extends AbstractJdbcBaseDAO {

    private static final Logger log = LoggerFactory.getLogger(AbstractFileDAO.class);
    /**
     * Shared empty JSON array that is passed to JsonTmpUtil.fromObject in place of a blank
     * CATEGORYS_JSON value, so that such rows still get a category array.
     */
    private static JSONArray jsonArray = new JSONArray();

    {
        // Instance initializer that sets the inherited tableName to KMS_FILE for every instance,
        // before any query method can run.
        tableName = "KMS_FILE";
    }

    /**
     * 判断收录点中是否已经收录过该文件
     * 
     * @param fileId
     * @param folderId
     * @return
     */
    public boolean isSharedFileExistInFolder(String fileId, String folderId) throws Exception {
        // Returns true when KMS_FILE has at least one row with ORIGIN_TYPE 2 whose ORIGIN_ID is
        // fileId and whose PATH contains folderId. All matching rows are fetched and mapped just
        // to test whether the list is empty.
        List<FileEntity> list = new ArrayList<FileEntity>();
        List<Object> listParameter = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM ");
        sql.append(this.getTableName());
        sql.append(" WHERE 1 = 1 ");
        sql.append(" AND ORIGIN_TYPE = 2 ");
        sql.append(" AND ORIGIN_ID = ? ");
        sql.append(" AND PATH LIKE ? ");
        listParameter.add(fileId);
        // The folder id is wrapped in % on both sides, so it matches at any depth of the stored
        // path and not only as the direct parent. For example, folderId F1 matches a PATH of
        // A/F1/B.
        listParameter.add("%" + folderId + "%");
        log.debug("{}", sql);
        try {
            list.addAll(this.jdbcTemplate.query(sql.toString(), listParameter.toArray(), new FileEntityRowMapper()));
        } catch (Exception e) {
            // The exception is printed and then rethrown unchanged, so callers still see the
            // failure; most methods below follow the same pattern.
            e.printStackTrace();
            throw e;
        }
        return !list.isEmpty();
    }

    /**
     * 根据文件对象的id查找TABLE_NAME的对象
     * 
     * @param fileIds
     * @return
     * @throws Exception
     */
    public List<FileEntity> listFilesByFileIds(List<String> fileIds) throws Exception {
        // Builds one placeholder per id, so three ids produce "WHERE ID IN (?,?,?)", bound in list
        // order. No ORDER BY is added, so the rows come back in the database's order, not in the
        // order of fileIds.
        List<FileEntity> list = new ArrayList<FileEntity>();
        List<Object> listParameter = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM ");
        sql.append(this.getTableName());
        sql.append(" WHERE ID IN (");
        int size = fileIds.size();
        for (int index = 0; index < size; index++) {
            sql.append("?");
            // The comma is skipped after the last placeholder so the list closes cleanly at the
            // ")".
            if (index != size - 1) {
                sql.append(",");
            }
            listParameter.add(fileIds.get(index));
        }
        sql.append(")");
        log.debug("{}", sql);
        try {
            list.addAll(this.jdbcTemplate.query(sql.toString(), listParameter.toArray(), new FileEntityRowMapper()));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return list;
    }

    /**
     * 根据文件对象的id查找文件/文件夹对象
     * 
     * @param resourceId
     * @return
     * @throws Exception
     */
    public FileObject findByFileObjectId(String resourceId) throws Exception {
        // Looks the id up in both KMS_FILE and KMS_FOLDER with one UNION ALL statement. It returns
        // the first mapped row, or null when neither table has the id.
        List<FileObject> list = new ArrayList<FileObject>();
        String sql = this.createFileObjectsSql(resourceId);
        log.debug("{}", sql);
        try {
            List<Object> listParameter = new ArrayList<Object>();
            // The statement has one ? in each union branch, so the same id is bound twice: once
            // for the file branch and once for the folder branch.
            listParameter.add(resourceId);
            listParameter.add(resourceId);
            list.addAll(this.jdbcTemplate.query(sql, listParameter.toArray(), new FileObjectRowMapper()));
            if (list.isEmpty()) {
                return null;
            } else {
                return list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 查询 某个文件夹下的所有文件和文件夹
     * 
     * @param folderId
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    public DataPackage<FileObject> queryFileObjectsByFolderId(String folderId, int linesPerPage, int pageNo)
            throws Exception {
        // Lists the files and folders directly inside folderId, one page at a time, together with
        // the total across all pages.
        DataPackage<FileObject> dataPackage = new DataPackage<FileObject>();
        String sqlCondition = " FOLDER_ID = ? ";
        String[] conditions = { sqlCondition };
        String sql = this.createListFileObjectsSql(conditions);
        // The count wraps the unpaged union, so rowCount is the full number of children and not
        // the size of the page.
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        // FOLDER is 1 for folder rows and 0 for file rows. Sorting it descending lists folders
        // before files, then sorts by ORDER_NO and by newest creation date. Columns and modes are
        // passed as parallel arrays, one mode for each column.
        String[] orderByFileIds = { "FOLDER", "ORDER_NO", "CREATE_DATE" };
        String[] orderByModes = { "DESC", "DESC", "DESC" };
        sql = this.buildLimitString(sql, pageNo, linesPerPage, orderByFileIds, orderByModes);
        List<FileObject> list = new ArrayList<FileObject>();
        int counts = 0;
        log.debug("{}", sql);
        try {
            List<Object> listParameter = new ArrayList<Object>();
            // createListFileObjectsSql repeats the FOLDER_ID condition in both union branches, so
            // folderId is bound twice. The same two-value array serves both the page query and the
            // count query.
            listParameter.add(folderId);
            listParameter.add(folderId);
            list.addAll(this.jdbcTemplate.query(sql, listParameter.toArray(), new FileObjectRowMapper()));
            // The Integer returned by queryForObject is unboxed into counts, which holds the total
            // for every page.
            counts = this.jdbcTemplate.queryForObject(countSql, listParameter.toArray(), Integer.class);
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

    /**
     * 查询 某个文件夹下的所有文件和文件夹
     * 
     * @param folderId
     * @param orderByField
     * @param orderMode
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    public DataPackage<FileObject> queryFileObjectsByFolderIdWithSort(String folderId, String orderByField, String orderMode,
            int linesPerPage, int pageNo) throws Exception {
        // Same listing as queryFileObjectsByFolderId, but the caller can choose the third sort
        // key. Folders still come first and ORDER_NO still ranks second.
        DataPackage<FileObject> dataPackage = new DataPackage<FileObject>();
        String[] orderByFileIds = null;
        String[] orderByModes = null;
        List<String> conditions = new ArrayList<String>();
        List<String> valueConditions = new ArrayList<String>();
        conditions.add(" FOLDER_ID = ? ");
        valueConditions.add(folderId);
        String sql = this.createListFileObjectsSql(conditions.toArray(new String[conditions.size()]));
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        // Only a non-blank orderMode switches to the caller's field. With a blank mode,
        // orderByField is ignored and the default newest-first order is used. The field is checked
        // by sortColumn before it reaches the SQL.
        if (!StringUtils.isBlank(orderMode)) {
            orderByFileIds = new String[] { "FOLDER", "ORDER_NO", sortColumn(orderByField) };
            orderByModes = new String[] { "DESC", "DESC", sortMode(orderMode) };
        } else {
            orderByFileIds = new String[] { "FOLDER", "ORDER_NO", "CREATE_DATE" };
            orderByModes = new String[] { "DESC", "DESC", "DESC" };
        }
        sql = this.buildLimitString(sql, pageNo, linesPerPage, orderByFileIds, orderByModes);
        List<FileObject> list = new ArrayList<FileObject>();
        int counts = 0;
        log.debug("{}", sql);
        try {
            // Adding the list to itself doubles it, so [F] becomes [F, F], one value per union
            // branch. ArrayList copies its argument into an array before appending, so adding a
            // list to itself finishes normally.
            valueConditions.addAll(valueConditions);
            list.addAll(this.jdbcTemplate.query(sql, valueConditions.toArray(), new FileObjectRowMapper()));
            counts = this.jdbcTemplate.queryForObject(countSql, valueConditions.toArray(), Integer.class);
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

    /**
     * 查询某个文件夹下的所有文件和文件夹
     * 
     * @param folderId
     * @return
     * @throws Exception
     */
    public List<FileObject> listFileObjectsByFolderId(String folderId) throws Exception {
        // Returns every file and folder directly under folderId, with no paging and no ORDER BY.
        // folderId is bound twice, once for each union branch.
        List<FileObject> list = new ArrayList<FileObject>();
        String sqlCondition = " FOLDER_ID = ?";
        String[] conditions = { sqlCondition };
        String sql = this.createListFileObjectsSql(conditions);
        log.debug("{}", sql);
        try {
            List<Object> listParameter = new ArrayList<Object>();
            listParameter.add(folderId);
            listParameter.add(folderId);
            list.addAll(this.jdbcTemplate.query(sql, listParameter.toArray(), new FileObjectRowMapper()));
            return this.jdbcTemplate.query(sql, new FileObjectRowMapper(), listParameter.toArray());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据网盘类型查询
     * 
     * @param diskTypes
     * @param userId
     * @param orderByField
     * @param orderMode
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    public DataPackage<FileEntity> queryFilesOByDiskTypes(int[] diskTypes, String userId, String orderByField, String orderMode,
            int linesPerPage, int pageNo) throws Exception {
        // The sort column and mode are checked here because they are concatenated into the SQL
        // rather than bound as parameters.
        orderByField = sortColumn(orderByField);
        orderMode = sortMode(orderMode);
        DataPackage<FileEntity> dataPackage = new DataPackage<FileEntity>();
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        sql.append(" SELECT * FROM ");
        sql.append(this.getTableName());
        // Rows whose sort column is NULL are filtered out, so only files that have a value for the
        // chosen field appear.
        sql.append(" where ").append(orderByField).append(" is NOT NULL ");
        sql.append(" AND DISK_ID IN ( ");
        sql.append(" SELECT ID FROM KMS_DISK WHERE ");
        // Disk types are appended as integer literals joined by OR inside a subquery on KMS_DISK.
        // For example, the array {1, 9} gives "TYPE = 1 OR TYPE = 9".
        for (int index = 0; index < diskTypes.length; index++) {
            if (index > 0) {
                sql.append(" OR ");
            }
            sql.append(" TYPE = ").append(diskTypes[index]);
        }
        sql.append(" ) ");
        // A blank userId drops the creator filter, which widens the result to files from every
        // creator on those disks.
        if (!StringUtils.isBlank(userId)) {
            sql.append(" AND CREATOR_ID=?");
            params.add(userId);
        }
        // countSql is taken before paging, so the total ignores page limits.
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        // Passes the single checked field and mode to buildLimitString.
        String limitString = this.buildLimitString(sql.toString(), pageNo, linesPerPage, orderByField, orderMode);
        List<FileEntity> list = new ArrayList<FileEntity>();
        int counts = 0;
        log.debug("{}", limitString);
        try {
            list = this.jdbcTemplate.query(limitString, params.toArray(), new FileEntityRowMapper());
            // The page query and the count query share params, so the CREATOR_ID value is bound in
            // both.
            counts = this.jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        dataPackage.setDatas(list);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        dataPackage.setRowCount(counts);
        return dataPackage;
    }

    /**
     * 查询最近协作文档
     * 
     * @param diskTypes
     * @param userId
     * @param orderByField
     * @param orderMode
     * @param linesPerPage
     * @param pageNo
     * @return
     */
    public DataPackage<FileEntity> queryFilesLastEditNotNull(int[] diskTypes, String userId, String orderByField,
            String orderMode, int linesPerPage, int pageNo) throws Exception {
        // Lists edited files on disks of the given types, ordered by the caller's field. It can
        // optionally be limited to one editor.
        orderByField = sortColumn(orderByField);
        orderMode = sortMode(orderMode);
        DataPackage<FileEntity> dataPackage = new DataPackage<FileEntity>();
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        sql.append(" SELECT * FROM ");
        sql.append(this.getTableName());
        // Joins with the distinct (EDITOR_ID, FILE_ID) pairs of KMS_EDIT_FILE. Repeated edits by
        // one user collapse into one row. A file edited by three users appears three times unless
        // userId narrows the result to one editor.
        sql.append(" KF JOIN (SELECT DISTINCT EDITOR_ID,FILE_ID FROM "+this.getSchema()+"KMS_EDIT_FILE) KEF ON KEF.FILE_ID=KF.ID");
        sql.append(" WHERE ").append(orderByField).append(" is NOT NULL ");
        sql.append(" AND LAST_EDIT_DATE IS NOT NULL");
        sql.append(" AND DISK_ID IN ( ");
        sql.append(" SELECT ID FROM "+this.getSchema()+"KMS_DISK WHERE ");
        for (int index = 0; index < diskTypes.length; index++) {
            if (index > 0) {
                sql.append(" OR ");
            }
            sql.append(" TYPE = ").append(diskTypes[index]);
        }
        sql.append(" ) ");
        if (!StringUtils.isBlank(userId)) {
            // The editor filter uses the join alias, so it selects files this user has edited, not
            // files the user created.
            sql.append(" AND KEF.EDITOR_ID=?");
            params.add(userId);
        }
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        String limitString = this.buildLimitString(sql.toString(), pageNo, linesPerPage, orderByField, orderMode);
        List<FileEntity> list = new ArrayList<FileEntity>();
        int counts = 0;
        log.debug("{}", limitString);
        try {
            list = this.jdbcTemplate.query(limitString, params.toArray(), new FileEntityRowMapper());
            counts = this.jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        dataPackage.setDatas(list);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        dataPackage.setRowCount(counts);
        return dataPackage;
    }
    
    
    /**
     * 查询最近浏览文档
     * 
     * @param diskTypes
     * @param userId
     * @param linesPerPage
     * @param pageNo
     * @return
     */
    public DataPackage<FileEntity> queryFilesLastPreview(int[] diskTypes, String userId, int linesPerPage, int pageNo) throws Exception {
        // Lists the files on disks of the given types that userId has previewed.
        DataPackage<FileEntity> dataPackage = new DataPackage<FileEntity>();
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT KF.*, P.PREVIEW_TIME FROM ");
        sql.append(this.getTableName());
        // The subquery keeps only the latest PREVIEW_TIME for each file of this previewer, so a
        // file previewed many times appears once. Its ? is the only placeholder in the statement,
        // so userId is always bound.
        sql.append(" KF JOIN (SELECT FILE_ID, MAX(PREVIEW_TIME) PREVIEW_TIME FROM KMS_PREVIEW_FILE WHERE PREVIEW_ID=? GROUP BY FILE_ID) P ON P.FILE_ID = KF.ID");
        sql.append(" where 1=1");
        sql.append(" AND DISK_ID IN ( ");
        sql.append(" SELECT ID FROM "+this.getSchema()+"KMS_DISK WHERE ");
        for (int index = 0; index < diskTypes.length; index++) {
            if (index > 0) {
                sql.append(" OR ");
            }
            sql.append(" TYPE = ").append(diskTypes[index]);
        }
        sql.append(" ) ");
        // The ordering by preview time is written into the base SQL, which the count query also
        // wraps. buildLimitString receives LAST_VIEW_DATE with DESC as its own sort.
        sql.append(" ORDER BY P.PREVIEW_TIME DESC");
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        String limitString = this.buildLimitString(sql.toString(), pageNo, linesPerPage, "LAST_VIEW_DATE", "DESC");
        List<FileEntity> list = new ArrayList<FileEntity>();
        int counts = 0;
        try {
            // Both queries bind the single userId value to the placeholder in the join subquery.
            list = this.jdbcTemplate.query(limitString.toString(), new Object[] { userId }, new FileEntityRowMapper());
            counts = this.jdbcTemplate.queryForObject(countSql, new Object[] { userId }, Integer.class);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        dataPackage.setDatas(list);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        dataPackage.setRowCount(counts);
        return dataPackage;
    }

    /**
     * 查询上传过的文档
     */
    public DataPackage<FileEntity> queryFiles(String fileName, String orderByField, String orderMode,
            int linesPerPage, int pageNo) throws Exception {
        // Pages through all files, optionally filtered by a substring of NAME, with a sort chosen
        // by the caller.
        orderByField = sortColumn(orderByField);
        orderMode = sortMode(orderMode);
        DataPackage<FileEntity> dataPackage = new DataPackage<FileEntity>();
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        sql.append(" SELECT * FROM ");
        sql.append(this.getTableName());
        sql.append(" where 1=1 ");
        // A non-blank fileName is bound as "%name%". For example, "plan" matches both "myplan.doc"
        // and "plans.xls".
        if (!StringUtil.isBlank(fileName)) {
            sql.append(" AND NAME LIKE ?");
            params.add("%" + fileName + "%");
        }
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        String limitString = this.buildLimitString(sql.toString(), pageNo, linesPerPage, orderByField, orderMode);
        List<FileEntity> list = new ArrayList<FileEntity>();
        int counts = 0;
        log.debug("{}", limitString);
        try {
            list = this.jdbcTemplate.query(limitString, params.toArray(), new FileEntityRowMapper());
            counts = this.jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        dataPackage.setDatas(list);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        dataPackage.setRowCount(counts);
        return dataPackage;
    }

    /**
     * (管理员 部门)查询有文件夹权限的用户查看
     */
    public DataPackage<FileEntity> queryFilesByUserIdAndDeptIdAndPreviewResourceIds(boolean isSuperUser, String fileName, String userId,
            String deptId, List<String> previewResourceIds, String orderByfield, String orderMode, int linesPerPage, int pageNo)
            throws Exception {
        // Pages through the files a user can see. A superuser sees every file, optionally filtered
        // by name; in that case deptId, userId and previewResourceIds are not used.
        orderByfield = sortColumn(orderByfield);
        orderMode = sortMode(orderMode);
        DataPackage<FileEntity> dataPackage = new DataPackage<FileEntity>();
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        if (isSuperUser) {
            sql.append("SELECT * FROM ").append(this.getTableName()).append(" FILE WHERE 1=1");
            if (!StringUtil.isBlank(fileName)) {
                sql.append(" AND FILE.NAME LIKE ?");
                params.add("%" + fileName + "%");
            }
        } else {
            // 我的部门(空间)
            sql.append("SELECT * FROM ").append(this.getTableName()).append(" FILE WHERE 1=1");
            // For ordinary users, the first branch is the files on disks owned by deptId. With a
            // blank deptId, this branch has no disk filter and covers every file.
            if (!StringUtil.isBlank(deptId)) {
                sql.append(" AND FILE.DISK_ID IN(SELECT ID FROM "+this.getSchema()+"KMS_DISK DK WHERE DK.OWNER_ID=?)");
                params.add(deptId);
            }
            if (!StringUtil.isBlank(fileName)) {
                sql.append(" AND FILE.NAME LIKE ?");
                params.add("%" + fileName + "%");
            }
            StringBuffer fileSql = new StringBuffer();
            // 授权空间
            if (previewResourceIds.size() > 0) {
                // A second branch is opened only when at least one granted resource id is given.
                // previewResourceIds must not be null; when it is empty, neither this branch nor
                // its placeholders are emitted.
                sql.append(" UNION ALL ");
                sql.append("SELECT * FROM ").append(this.getTableName()).append(" FILE WHERE 1=1");
                fileSql.append(" AND FILE.ID IN (");
            }
            // Each id adds one placeholder and one parameter. Parameters are added in exactly the
            // order their ? marks appear in the final SQL. For example, the ids [R1, R2] yield
            // "FILE.ID IN (?,? )" bound to R1 and R2.
            for (String previewResourceId : previewResourceIds) {
                fileSql.append("?,");
                params.add(previewResourceId);
            }
            if (previewResourceIds.size() > 0) {
                // Drops the trailing comma left by the loop before the IN list is closed.
                fileSql.setLength(fileSql.length() - 1);
                fileSql.append(" )");
            }
            sql.append(fileSql);
            // 授权文件夹下文件
            StringBuffer path = new StringBuffer();
            if (previewResourceIds.size() > 0) {
                // The PATH conditions are joined with AND to the same branch. A row here must
                // therefore have its ID in the list and also have a PATH that contains one of the
                // ids.
                sql.append(" AND (");
            }
            // count only marks whether the first PATH condition has been written, so that the rest
            // are joined with OR. For example, [R1, R2] gives "( FILE.PATH LIKE ? OR FILE.PATH
            // LIKE ? )" bound to "%R1%" and "%R2%".
            int count = 0;
            for (String previewResourceId : previewResourceIds) {
                if (count == 0) {
                    sql.append(" FILE.PATH LIKE ?");
                    count++;
                } else {
                    sql.append(" OR FILE.PATH LIKE ?");
                }
                params.add("%" + previewResourceId + "%");
            }
            if (previewResourceIds.size() > 0) {
                sql.append(" )");
                // The name filter for this branch is added only when the branch exists, which
                // keeps the parameter list in step with the placeholders.
                if (!StringUtil.isBlank(fileName)) {
                    sql.append(" AND FILE.NAME LIKE ?");
                    params.add("%" + fileName + "%");
                }
            }
            // 组织空间文件
            sql.append(" UNION ALL");
            // The third branch is every file on disks of type 9, whatever their owner, found by
            // joining KMS_DISK. The type is a literal, so this branch adds no parameter apart from
            // the optional name.
            sql.append(" SELECT FILE.* FROM ").append(this.getSchema()).append("KMS_FILE FILE INNER JOIN ").append(this.getSchema())
                    .append("KMS_DISK DISK ON FILE.DISK_ID=DISK.ID WHERE DISK.TYPE=").append(9);
            if (!StringUtil.isBlank(fileName)) {
                sql.append(" AND FILE.NAME LIKE ?");
                params.add("%" + fileName + "%");
            }
            // 我的空间文件
            sql.append(" UNION ALL");
            // The fourth branch is the files whose DISK_ID equals the userId value.
            sql.append(" SELECT * FROM "+this.getSchema()+"KMS_FILE FILE WHERE FILE.DISK_ID=?");
            params.add(userId);
            if (!StringUtil.isBlank(fileName)) {
                sql.append(" AND FILE.NAME LIKE ?");
                params.add("%" + fileName + "%");
            }
            // 团队文件
            sql.append(" UNION ALL");
            // The fifth branch is the files on disks whose id is the id of a team that userId
            // belongs to through KMS_MEMBER. userId is bound here a second time.
            sql.append(" SELECT * FROM ").append(this.getSchema()).append("KMS_FILE FILE WHERE 1 = 1 AND DISK_ID IN (SELECT TEAM.ID FROM ")
                    .append(this.getSchema()).append("KMS_TEAM TEAM INNER JOIN ").append(this.getSchema())
                    .append("KMS_MEMBER MEMBER ON TEAM.ID=MEMBER.TEAM_ID WHERE MEMBER.USER_ID=?)");
            params.add(userId);
            if (!StringUtil.isBlank(fileName)) {
                sql.append(" AND FILE.NAME LIKE ?");
                params.add("%" + fileName + "%");
            }
        }
        // The branches are joined with UNION ALL, which keeps duplicate rows. A file reached
        // through two branches is therefore listed and counted once per branch. The count and the
        // page both wrap the whole union, so sorting and paging apply across all branches.
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ") TB";
        String limitString = this.buildLimitString(sql.toString(), pageNo, linesPerPage, orderByfield, orderMode);
        List<FileEntity> list = new ArrayList<FileEntity>();
        int counts = 0;
        log.debug("{}", limitString);
        try {
            list = this.jdbcTemplate.query(limitString, params.toArray(), new FileEntityRowMapper());
            counts = this.jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        dataPackage.setDatas(list);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        dataPackage.setRowCount(counts);
        return dataPackage;
    }

    /**
     * 根据路径查询list
     * 
     * @param path
     * @return List<FileEntity>
     * @throws Exception
     */
    public List<FileEntity> listFilesByPath(String path) throws Exception {
        // Returns every file whose PATH starts with path. Only a trailing % is added, so this is a
        // prefix match; for example, "A/B" also matches "A/BC/x".
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM ").append(this.getFullTableName()).append(" WHERE PATH like ? ");
        String pathParam = path + "%";
        log.debug("{}", sql.toString());
        try {
            return this.jdbcTemplate.query(sql.toString(), new FileEntityRowMapper(), pathParam);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 批量修改
     * 
     * @param fileList
     * @throws Exception
     */
    public void batchUpdate(final List<FileEntity> fileList) throws Exception {
        // Updates every column of each entity, matched by ID, in one JDBC batch. The order of the
        // SET list must stay in step with setStmtProperties, whose 27th value is the ID used in
        // the WHERE clause.
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE ");
        sql.append(this.getFullTableName());
        sql.append(" SET CATEGORYS = ? ,CATEGORYS_JSON=? , LAST_DOWNLOAD_DATE = ? , CREATOR = ? , BAD = ? , CREATOR_ID = ? , TYPE = ? , GOOD = ? , FOLDER_ID = ? , URL = ? , LAST_SHARE_DATE = ? , LAST_COLLECT_DATE = ? , SHARES = ? , PATH = ? , ORIGIN_TYPE = ? , ORIGIN_ID = ? , DIMENSION = ? , DOWNLOADS = ? , NAME = ? , DISK_ID = ? , LAST_VIEW_DATE = ? , LAST_MODIFY_DATE = ? , LAST_EDIT_DATE=?,COLLECTS = ? , VIEWS = ? , CREATE_DATE = ?  WHERE ID = ? ");
        log.debug("{}", sql);
        try {
            this.jdbcTemplate.batchUpdate(sql.toString(), new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() {
                    // The batch size is the list size, so setValues is called once for each index
                    // from 0 to size-1.
                    return fileList.size();
                }

                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    FileEntity fileEntity = fileList.get(i);
                    setStmtProperties(ps, fileEntity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据disk_id查询List
     * 
     * @param diskId
     * @return List<FileEntity>
     * @throws Exception
     */
    public List<FileEntity> listFilesByDiskId(String diskId) throws Exception {
        // Returns all files on one disk, without paging and without ordering.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM ").append(this.getFullTableName()).append(" WHERE DISK_ID = ?");
        log.debug("{}", sql.toString());
        try {
            return this.jdbcTemplate.query(sql.toString(), new FileEntityRowMapper(), diskId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * @param entity
     *            to be saved
     * @return (Entity)entity
     */
    public IEntity create(IEntity entity) throws Exception {
        // Inserts one row. The column list ends with ID, so setStmtProperties, which binds ID
        // last, can serve this insert as well as the updates. No id is generated here, so the
        // caller must set it, and the same entity object is returned.
        final FileEntity file = (FileEntity) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO ");
        sql.append(this.getFullTableName());
        sql.append(
                " (  CATEGORYS, CATEGORYS_JSON, LAST_DOWNLOAD_DATE, CREATOR, BAD, CREATOR_ID, TYPE, GOOD, FOLDER_ID, URL, LAST_SHARE_DATE, LAST_COLLECT_DATE, SHARES, PATH, ORIGIN_TYPE, ORIGIN_ID, DIMENSION, DOWNLOADS, NAME, DISK_ID, LAST_VIEW_DATE, LAST_MODIFY_DATE,LAST_EDIT_DATE, COLLECTS, VIEWS, CREATE_DATE, ID )  values  (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ? ) ");
        log.debug("{}", sql);
        try {
            this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt) throws SQLException {
                    setStmtProperties(stmt, file);
                }
            });
        } catch (Exception e) {
            // Errors propagate unchanged; unlike most methods here, this one does not print them.
            throw e;
        }
        return entity;
    }

    /**
     * @param entity
     *            share record to be saved
     * @return (Entity)entity
     */
    public IEntity createShare(IEntity entity) {
        // Inserts a share record with no column list, so the five values must follow the table's
        // declared column order: id, file id, author id, receiver id, receiver name.
        final ShareRecord share = (ShareRecord) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO ");
        sql.append(this.getSchema()+"KMS_SHARE_RECORD");
        sql.append(" values  (  ?, ?, ?, ?, ? ) ");
        log.debug("{}", sql);
        try {
            this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt) throws SQLException {
                    stmt.setString(1, share.getId());
                    stmt.setString(2, share.getFileId());
                    stmt.setString(3, share.getAuthorId());
                    stmt.setString(4, share.getReceiveId());
                    stmt.setString(5, share.getReceiveName());
                }
            });
        } catch (Exception e) {
            throw e;
        }
        return entity;
    }

    /**
     * @param id
     * @return (Entity)entity
     */
    public IEntity find(String id) throws Exception {
        // Maps the first row with this id through setProperties. When no row exists it returns
        // null rather than throwing as queryForObject would.
        String sql = "SELECT  * FROM " + this.getFullTableName() + "  WHERE ID = ? ";
        log.debug("{}", sql);
        try {
            FileEntity file = this.jdbcTemplate.query(sql, new Object[] { id }, new ResultSetExtractor<FileEntity>() {
                @Override
                public FileEntity extractData(ResultSet rs) throws SQLException, DataAccessException {
                    FileEntity u = null;
                    if (rs.next()) {
                        u = new FileEntity();
                        setProperties(u, rs);
                    }
                    return u;
                }
            });
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * @param pk
     */
    public void remove(final String pk) throws Exception {
        // Deletes the file row by primary key only; rows in the share, edit and preview tables are
        // not touched here.
        String sql = "DELETE  FROM " + this.getFullTableName() + "  WHERE ID = ? ";
        try {
            log.debug("{}", sql);
            this.jdbcTemplate.update(sql, new Object[] { pk });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * @param entity
     *            to be update
     * @return (Entity)entity
     */
    public IEntity update(IEntity entity) throws Exception {
        // Overwrites every column of the row with this ID, counters and dates included, using the
        // entity's current values. The caller should therefore pass a fully loaded entity.
        final FileEntity file = (FileEntity) entity;
        StringBuffer sql = new StringBuffer();
        sql.append(" UPDATE ");
        sql.append(this.getFullTableName());
        sql.append(
                " SET CATEGORYS = ? , CATEGORYS_JSON = ? , LAST_DOWNLOAD_DATE = ? , CREATOR = ? , BAD = ? , CREATOR_ID = ? , TYPE = ? , GOOD = ? , FOLDER_ID = ? , URL = ? , LAST_SHARE_DATE = ? , LAST_COLLECT_DATE = ? , SHARES = ? , PATH = ? , ORIGIN_TYPE = ? , ORIGIN_ID = ? , DIMENSION = ? , DOWNLOADS = ? , NAME = ? , DISK_ID = ? , LAST_VIEW_DATE = ? , LAST_MODIFY_DATE = ? ,LAST_EDIT_DATE=?, COLLECTS = ? , VIEWS = ? , CREATE_DATE = ?  WHERE ID = ? ");
        log.debug("{}", sql);
        try {
            this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt) throws SQLException {
                    setStmtProperties(stmt, file);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return entity;
    }

    /**
     * 根据文件夹id查询文件
     * 
     * @param folderId
     * @return List<FileEntity>
     * @throws Exception
     */
    public List<FileEntity> listFilesByFolderId(String folderId) throws Exception {
        // Returns the files directly inside one folder, with no folders and no paging.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM ").append(this.getFullTableName()).append(" WHERE FOLDER_ID = ?");
        log.debug("{}", sql.toString());
        try {
            return this.jdbcTemplate.query(sql.toString(), new FileEntityRowMapper(), folderId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 查询分享文件
     * 
     * @param userId
     * @param orderByField
     * @param orderMode
     * @param pageNo
     * @param linesPerPage
     * @return
     * @throws Exception
     */
    public DataPackage<FileEntity> listFilesByShare(String userId, String orderByField, String orderMode, int pageNo, int linesPerPage)
            throws Exception {
        // Pages through the files shared to userId, found through the SHARE_RECEIVE_ID column of
        // KMS_SHARE_RECORD.
        orderByField = sortColumn(orderByField);
        orderMode = sortMode(orderMode);
        DataPackage<FileEntity> dataPackage = new DataPackage<FileEntity>();
        String sql = "SELECT * FROM " + this.getFullTableName()
                + " WHERE ID IN ( SELECT FILE_ID FROM KMS_SHARE_RECORD WHERE SHARE_RECEIVE_ID = ? )";

        // The sort is fixed to last modification date and then name, both descending; the caller's
        // field is only a third tie-breaker.
        String[] orderByFileIds = { "LAST_MODIFY_DATE", "NAME", orderByField };
        String[] orderByModes = { "DESC", "DESC", orderMode };
        String dataSql = this.buildLimitString(sql, pageNo, linesPerPage, orderByFileIds, orderByModes);
        String countSql = "SELECT COUNT(*) FROM (" + sql + ") TB";
        List<FileEntity> list = new ArrayList<FileEntity>();
        int counts = 0;
        try {
            // The varargs form of query binds userId to the single placeholder, and the count
            // query binds the same value.
            list = this.jdbcTemplate.query(dataSql, new FileEntityRowMapper(), userId);
            counts = this.jdbcTemplate.queryForObject(countSql, Integer.class, userId);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        dataPackage.setDatas(list);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        dataPackage.setRowCount(counts);
        return dataPackage;
    }

    /**
     * 实现分页查询文件交友个人主页
     * 
     * @param ownerId
     * @param fileName
     * @param orderByField
     * @param orderMode
     * @param pageNo
     * @param linesPerPage
     * @return DataPackage<FileObject>
     */
    public DataPackage<FileObject> queryFileObjectsByOwnerIdAndFileNameWithSort(String ownerId, String fileName, String orderByField,
            String orderMode, int pageNo, int linesPerPage) throws Exception {
        // Lists an owner's files and folders when ownerId is given, and otherwise the files on
        // type-1 disks, in both cases optionally filtered by name. Errors are not caught here and
        // reach the caller.
        orderByField = sortColumn(orderByField);
        orderMode = sortMode(orderMode);
        DataPackage<FileObject> dataPackage = new DataPackage<FileObject>();
        List<String> conditions = new ArrayList<String>();
        String diskIdCondition = null;
        String nameCondition = null;
        String sql = null;
        List<Object> params = new ArrayList<Object>();
        
        if (!StringUtils.isBlank(ownerId)) {
        	// With an owner, DISK_ID is bound to ownerId and rows whose own ID equals ownerId are
        	// excluded, so both conditions take the same value.
        	diskIdCondition = " (DISK_ID=?)";
        	params.add(ownerId);
        	conditions.add(diskIdCondition);
        	
        	String idCondition = " (ID!=?)";
        	params.add(ownerId);
        	conditions.add(idCondition);
        } else {
        	// Without an owner, only files on disks of type 1 are listed. The type is a literal,
        	// so this branch adds no parameter.
        	String diskType = new StringBuilder().append(" DISK_ID IN (SELECT ID FROM ").append(this.getSchema()).append("KMS_DISK WHERE TYPE=").append(1).append(")").toString();
        	conditions.add(diskType);
        }
        if (!StringUtils.isBlank(fileName)) {
            nameCondition = " NAME LIKE ?";
            params.add("%" + fileName + "%");
            conditions.add(nameCondition);
        }
        
        // The owner case uses the file-and-folder union, which repeats every condition, so params
        // is doubled after all values are added. For example, [O, O, "%x%"] becomes [O, O, "%x%",
        // O, O, "%x%"], matching the file branch and then the folder branch. The file-only SQL
        // keeps a single copy.
        if (!StringUtil.isBlank(ownerId)) {
        	params.addAll(params);
        	sql = this.createListFileObjectsSql(conditions.toArray(new String[conditions.size()]));
        } else if (StringUtil.isBlank(ownerId)) {
        	sql = this.createListFileSql(conditions.toArray(new String[conditions.size()]));
        }
        // FOLDER and ORDER_NO are sorted first. In the file-only SQL both are the constant 0, so
        // there the caller's field alone decides the order.
        String[] orderByFileIds = { "FOLDER", "ORDER_NO", orderByField };
        String[] orderByModes = { "DESC", "DESC", orderMode };
        String dataSql = this.buildLimitString(sql, pageNo, linesPerPage, orderByFileIds, orderByModes);
        String countSql = "SELECT COUNT(*) FROM (" + sql + ") TB";
        List<FileObject> list = this.jdbcTemplate.query(dataSql, params.toArray(), new FileObjectRowMapper());
        int count = jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);
        dataPackage.setRowCount(count);
        dataPackage.setDatas(list);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        return dataPackage;
    }

    /**
     * 根据标签/创建人查询文件
     * 
     * @param categoryName
     * @param userIds
     * @param beginTime
     * @param endTime
     * @return
     * @throws Exception
     */
    public DataPackage<FileEntity> queryFile(String categoryName, List<String> userIds, Date beginTime, Date endTime, int linesPerPage,
            int pageNo) throws Exception {
        // Pages through files linked to a category by its exact name through KMS_FILE_CATEGORY_SET
        // and KMS_CATEGORY. The result can optionally be limited to a set of creators and a range
        // of creation dates.
        DataPackage<FileEntity> dataPackage = new DataPackage<FileEntity>();
        StringBuffer sql = new StringBuffer();
        List<Object> listParameter = new ArrayList<Object>();
        sql.append("SELECT KF.* from ").append(this.getFullTableName()).append(" KF INNER JOIN ").append(this.getSchema())
                .append("KMS_FILE_CATEGORY_SET KFS ON KF.ID=KFS.FILE_ID INNER JOIN ").append(this.getSchema())
                .append("KMS_CATEGORY KC ON KFS.CATEGORY_ID=KC.ID").append(" WHERE 1=1");
        if (!StringUtil.isBlank(categoryName)) {
            sql.append(" and KC.NAME = ?");
            listParameter.add(categoryName);
        }

        // Writes one placeholder followed by a comma for each user id. setLength then cuts the
        // last comma before ")" closes the list, so two ids give "IN(?,?)".
        if (userIds != null && userIds.size() > 0) {
            sql.append(" AND KF.CREATOR_ID IN(");
            for (String userId : userIds) {
                sql.append("?").append(",");
                listParameter.add(userId);
            }
            sql.setLength(sql.length() - 1);
            sql.append(")");
        }
        // A date range is applied only when both dates are given; if either is null, no date
        // filter is added.
        if (beginTime != null && endTime != null) {
        	// endTime的毫秒数
            long time = endTime.getTime();
            // (毫秒数 + 时差偏移) / 每天毫秒数 * 每天毫秒数 - 时差偏移 = 当天的0点
            long zero = (time + TimeZone.getDefault().getRawOffset()) / (1000 * 3600 * 24) * (1000 * 3600 * 24) - TimeZone.getDefault().getRawOffset();
            // 获取24点时间
            long twelve = zero + 24 * 60 * 60 * 1000 - 1;
            // 开始时间与结束时间相同时
            if (beginTime.toString().equals(endTime.toString())) {
            	// Worked example with a raw offset of +8 hours (28,800,000 ms) and endTime at
            	// 100,000,000 ms. (100,000,000 + 28,800,000) / 86,400,000 = 1, and 1 × 86,400,000
            	// − 28,800,000 gives zero = 57,600,000, which is local midnight. twelve is then
            	// 143,999,999, the last millisecond of that local day. Because Date.toString has
            	// whole-second resolution, two dates that agree to the second count as equal here,
            	// and the range then covers that whole day.
            	beginTime = new Date(zero);
            	endTime = new Date(twelve);
            } else {
            	// When the dates differ, beginTime is kept as given and only endTime is stretched
            	// to the end of its local day, so the whole end day is included.
            	endTime = new Date(twelve);
            }
            //添加到sql里面去
            sql.append(" AND KF.CREATE_DATE BETWEEN ? AND ?");
            listParameter.add(beginTime);
            listParameter.add(endTime);
        }
        // The page is sorted by CREATE_DATE descending, and the count binds the same parameter
        // list as the page.
        String dataSql = this.buildLimitString(sql.toString(), pageNo, linesPerPage, "CREATE_DATE", "DESC");
        String countSql = "SELECT COUNT(*) FROM (" + sql.toString() + ")  TB";
        List<FileEntity> list = this.jdbcTemplate.query(dataSql, listParameter.toArray(), new FileEntityRowMapper());
        int count = jdbcTemplate.queryForObject(countSql, listParameter.toArray(), Integer.class);
        dataPackage.setRowCount(count);
        dataPackage.setDatas(list);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setPageNo(pageNo);
        return dataPackage;
    }

    /**
     * 根据标签/创建人查询文件 所有
     * 
     * @param categoryName
     * @param userIds
     * @param beginTime
     * @param endTime
     * @return
     * @throws Exception
     */
    public List<FileEntity> listFile(String categoryName, List<String> userIds, Date beginTime, Date endTime) throws Exception {
        // Unpaged counterpart of queryFile. It matches categoryName as a substring of the
        // CATEGORYS text column instead of joining the category tables, so "dev" also matches a
        // category named "devops".
        StringBuffer sql = new StringBuffer();
        List<Object> listParameter = new ArrayList<Object>();
        sql.append("select * from ").append(this.getFullTableName()).append(" KF").append(" where 1=1");
        if (!StringUtil.isBlank(categoryName)) {
            sql.append(" and kf.CATEGORYS like ?");
            listParameter.add("%" + categoryName + "%");
        }

        if (userIds != null && userIds.size() > 0) {
            sql.append(" and kf.CREATOR_ID in(");
            for (String userId : userIds) {
                sql.append("?").append(",");
                listParameter.add(userId);
            }
            sql.setLength(sql.length() - 1);
            sql.append(")");
        }
        // Same day-boundary logic as queryFile. Dates equal to the second cover the whole local
        // day of endTime; otherwise endTime is stretched to the last millisecond of its day.
        if (beginTime != null && endTime != null) {
        	// endTime的毫秒数
            long time = endTime.getTime();
            // (毫秒数 + 时差偏移) / 每天毫秒数 * 每天毫秒数 - 时差偏移 = 当天的0点
            long zero = (time + TimeZone.getDefault().getRawOffset()) / (1000 * 3600 * 24) * (1000 * 3600 * 24) - TimeZone.getDefault().getRawOffset();
            // 获取24点时间
            long twelve = zero + 24 * 60 * 60 * 1000 - 1;
            // 开始时间与结束时间相同时
            if (beginTime.toString().equals(endTime.toString())) {
            	beginTime = new Date(zero);
            	endTime = new Date(twelve);
            } else {
            	endTime = new Date(twelve);
            }
            //添加到sql里面去
            sql.append(" AND Kf.CREATE_DATE BETWEEN ? AND ?");
            listParameter.add(beginTime);
            listParameter.add(endTime);
        }
        // There is no try block, so database errors reach the caller.
        return this.jdbcTemplate.query(sql.toString(), listParameter.toArray(), new FileEntityRowMapper());
    }

    /**
     * 插入文件对外分享表
     * 
     * @param fileId
     * @param shareTimeOut
     * @throws Exception
     */
    public void insertFileOutSideShare(final String fileId, final String shareTimeOut) throws Exception {
        // Adds an outside-share row for a file, using a fresh random UUID as its id. The timeout
        // is stored exactly as the string it is given.
        String sql = "INSERT INTO " + this.getSchema() + "KMS_FILE_OUTSIDESHARE_SET (ID,FILE_ID,SHARE_TIMEOUT) VALUES (?,?,?)";
        log.debug("{}", sql);
        try {
            // Both catch blocks rethrow unchanged, so any error reaches the caller as it was
            // thrown.
            try {
                this.jdbcTemplate.update(sql, new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement stmt) throws SQLException {
                        stmt.setString(1, UUID.randomUUID().toString());
                        stmt.setString(2, fileId);
                        stmt.setString(3, shareTimeOut);
                    }
                });
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * 通过文件ID查询外部分享的超期时间
     * 
     * @param fileId
     * @return
     * @throws Exception
     */
    public String queryShareTimeOutByFileId(String fileId) throws Exception {
        // Reads the SHARE_TIMEOUT string through queryForObject. When no row or more than one row
        // matches, that call throws instead of returning null.
        List<String> paramList = new ArrayList<String>();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT SHARE_TIMEOUT FROM KMS_FILE_OUTSIDESHARE_SET WHERE 1=1 ");
        // A blank fileId leaves the query unfiltered, so it succeeds only when the whole table
        // holds exactly one row.
        if (!StringUtil.isBlank(fileId)) {
            sql.append(" AND FILE_ID = ?");
            paramList.add(fileId);
        }
        log.debug("{}", sql);
        String time = jdbcTemplate.queryForObject(sql.toString(), paramList.toArray(), String.class);
        return time;
    }

    /**
     * 文件编辑时插入KMS_EDIT_FILE表
     * 
     * @param editorId
     * @param editTime
     * @param fileId
     * @throws Exception
     */
    public void insertEditTable(String editorId, Date editTime, String fileId) throws Exception {
        // Each call adds one edit row, so repeated edits add repeated rows;
        // queryFilesLastEditNotNull collapses them with DISTINCT.
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO " + this.getSchema() + "KMS_EDIT_FILE");
        sql.append(" (EDITOR_ID,EDIT_TIME,FILE_ID)");
        sql.append(" VALUES (?,?,?)");
        // Copies the arguments into final locals so the anonymous PreparedStatementSetter can
        // capture them.
        final String editor_Id = editorId;
        final Date edit_Time = editTime;
        final String file_Id = fileId;
        log.debug("{}", sql);
        try {
            this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt) throws SQLException {
                    stmt.setString(1, editor_Id);
                    // The edit time is converted to a JDBC Timestamp through DateUtil before it is
                    // bound.
                    stmt.setTimestamp(2, DateUtil.getTimestampByDate(edit_Time));
                    stmt.setString(3, file_Id);
                }
            });
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * 文件浏览时插入KMS_PREVIEW_FILE表
     * 
     * @param previewerId
     * @param previewerTime
     * @param fileId
     * @throws Exception
     */
    public void insertPreviewTable(String previewerId, Date previewerTime, String fileId) throws Exception {
        // Each call records one preview event. queryFilesLastPreview later keeps only the latest
        // PREVIEW_TIME for each file and previewer.
        StringBuffer sql = new StringBuffer();
        sql.append(" INSERT INTO " + this.getSchema() + "KMS_PREVIEW_FILE");
        sql.append(" (PREVIEW_ID,PREVIEW_TIME,FILE_ID)");
        sql.append(" VALUES (?,?,?)");
        final String previewer_Id = previewerId;
        final Date previewer_Time = previewerTime;
        final String file_Id = fileId;
        log.debug("{}", sql);
        try {
            this.jdbcTemplate.update(sql.toString(), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement stmt) throws SQLException {
                    stmt.setString(1, previewer_Id);
                    stmt.setTimestamp(2, DateUtil.getTimestampByDate(previewer_Time));
                    stmt.setString(3, file_Id);
                }
            });
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 根据文件名字检查是否会重复
     * 
     * @param renameFileName
     * @param folderId
     * @return
     */
    public FileEntity findByFileNameAndFolderId(String renameFileName, String folderId) {
        // Used to detect a name clash inside a folder. It returns the first file whose NAME is
        // exactly renameFileName in folderId, or null. Only KMS_FILE is queried, so folders with
        // the same name are not found here.
        String sql = "SELECT  * FROM " + this.getFullTableName() + "  WHERE NAME=? AND FOLDER_ID = ? ";
        log.debug("{}", sql);
        try {
            FileEntity file = this.jdbcTemplate.query(sql, new Object[] { renameFileName, folderId },
                    new ResultSetExtractor<FileEntity>() {
                        @Override
                        public FileEntity extractData(ResultSet rs) throws SQLException, DataAccessException {
                            FileEntity u = null;
                            if (rs.next()) {
                                u = new FileEntity();
                                setProperties(u, rs);
                            }
                            return u;
                        }
                    });
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据分类查询文档
     * 
     * @param categoryId
     * @return
     * @throws Exception
     */
    public List<FileEntity> listByCategoryId(String categoryId) throws Exception {
        // Returns the files linked to categoryId through the KMS_FILE_CATEGORY_SET join table,
        // unpaged.
        List<FileEntity> list = new ArrayList<FileEntity>();
        List<Object> listParameter = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT KMSFILE.* FROM ").append(this.getSchema()).append("KMS_FILE KMSFILE INNER JOIN ").append(this.getSchema())
                .append("KMS_FILE_CATEGORY_SET FILECATEGORYSET ON FILECATEGORYSET.FILE_ID = KMSFILE.ID WHERE FILECATEGORYSET.CATEGORY_ID=?");
        listParameter.add(categoryId);
        log.debug("{}", sql);
        try {
            list.addAll(this.jdbcTemplate.query(sql.toString(), listParameter.toArray(), new FileEntityRowMapper()));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return list;
    }

    /**
     * 统计用户的上传文件个数
     * 
     * @param userId
     * @param originType
     * @return
     * @throws Exception
     */
    public Integer countFilesByUserIdAndOriginId(String userId, String originType) throws Exception {
        // Counts files, optionally by creator and by disk type. The LEFT JOIN keeps files that
        // have no disk row only while no type filter is given, because DISK.TYPE is NULL for those
        // files.
        List<Object> paramList = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT COUNT(*) FROM KMS_FILE A LEFT JOIN KMS_DISK DISK ON A.DISK_ID = DISK.ID WHERE 1=1 ");
        if (!StringUtil.isBlank(userId)) {
            sql.append(" AND A.CREATOR_ID = ?");
            paramList.add(userId);
        }
        if (!StringUtil.isBlank(originType)) {
            sql.append(" AND DISK.TYPE = ?");
            // originType must be numeric text. Integer.valueOf throws NumberFormatException for
            // anything else; "2", for example, binds the integer 2.
            paramList.add(Integer.valueOf(originType));
        }
        log.debug("{}", sql);
        // With both filters blank, the count covers every file.
        Integer count = jdbcTemplate.queryForObject(sql.toString(), paramList.toArray(), Integer.class);
        return count;
    }

    /**
     * 获取上传人的总数量以及名字
     * 
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    public DataPackage getAllUserUploadFileCount(int linesPerPage, int pageNo) throws Exception {
        // Groups files by creator id and name and returns one page of maps with keys count, name
        // and avatar, largest count first. The full grouped query is run only so its size can be
        // used as rowCount, the number of distinct creators.
        DataPackage dataPackage = new DataPackage();
        StringBuffer sql = new StringBuffer();
        // ''avatar is an empty string literal aliased as avatar, so each map gets an avatar key
        // holding empty text.
        sql.append("SELECT COUNT(*) AS count,KMS_FILE.CREATOR AS name,''avatar from KMS_FILE ");
        sql.append(" ");
        sql.append(" GROUP BY KMS_FILE.CREATOR_ID, KMS_FILE.CREATOR ");
        List<Map<String, Object>> list = this.jdbcTemplate.queryForList(sql.toString());
        log.debug("{}", sql);
        // The page is ordered by the COUNT column, descending, so the creators with the most files
        // come first.
        List<Map<String, Object>> maps = this.jdbcTemplate
                .queryForList(this.buildLimitString(sql.toString(), pageNo, linesPerPage, "COUNT", "DESC"));
        dataPackage.setRowCount(list.size());
        dataPackage.setPageNo(pageNo);
        dataPackage.setLinesPerPage(linesPerPage);
        dataPackage.setDatas(maps);
        return dataPackage;
    }

    /**
     * @param stmt
     *            statement to fill
     * @param file
     *            source of the values
     */
    private void setStmtProperties(PreparedStatement stmt, FileEntity file) {
        // Binds the 27 placeholders in the order shared by create, update and batchUpdate. ID is
        // bound last so it fills the final VALUES slot of the insert or the WHERE clause of an
        // update.
        int index;
        try {
            index = 1;
            stmt.setString(index++, file.getCategorys());
            // A null or blank categorysJson is stored as an empty string rather than NULL.
            stmt.setString(index++, (file.getCategorysJson() != null && !StringUtil.isBlank(file.getCategorysJson().toString())
                    ? file.getCategorysJson().toString() : ""));
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(file.getLastDownloadDate()));
            stmt.setString(index++, file.getCreator());
            stmt.setLong(index++, file.getBad());
            stmt.setString(index++, file.getCreatorId());
            stmt.setString(index++, file.getType());
            stmt.setLong(index++, file.getGood());
            stmt.setString(index++, file.getFolderId());
            stmt.setString(index++, file.getUrl());
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(file.getLastShareDate()));
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(file.getLastCollectDate()));
            stmt.setLong(index++, file.getShares());
            stmt.setString(index++, file.getPath());
            stmt.setInt(index++, file.getOriginType());
            stmt.setString(index++, file.getOriginId());
            // The size value is written to the DIMENSION column.
            stmt.setLong(index++, file.getSize());
            stmt.setLong(index++, file.getDownloads());
            stmt.setString(index++, file.getName());
            stmt.setString(index++, file.getDiskId());
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(file.getLastViewDate()));
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(file.getLastModifyDate()));
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(file.getLastEditDate()));
            stmt.setLong(index++, file.getCollects());
            stmt.setLong(index++, file.getViews());
            stmt.setTimestamp(index++, DateUtil.getTimestampByDate(file.getCreateDate()));
            stmt.setString(index++, file.getId());
        } catch (SQLException e) {
            // Binding errors are printed here rather than rethrown.
            e.printStackTrace();
        }
    }

    /**
     * @param file
     *            object to fill
     * @param rs
     *            source row
     */
    private void setProperties(FileEntity file, ResultSet rs) {
        // Fills a FileEntity from the current row of rs and is used by find and
        // findByFileNameAndFolderId. It reads the same columns as FileEntityRowMapper, so the two
        // must be kept in step.
        try {
            file.setCategorys(rs.getString("CATEGORYS"));
            // A blank CATEGORYS_JSON falls back to the shared empty jsonArray.
            file.setCategorysJson(JsonTmpUtil
                    .fromObject(!StringUtil.isBlank(rs.getString("CATEGORYS_JSON")) ? rs.getString("CATEGORYS_JSON") : jsonArray));
            file.setLastDownloadDate(rs.getTimestamp("LAST_DOWNLOAD_DATE"));
            file.setCollects(rs.getLong("COLLECTS"));
            file.setCreator(rs.getString("CREATOR"));
            file.setLastCollectDate(rs.getTimestamp("LAST_COLLECT_DATE"));
            file.setBad(rs.getLong("BAD"));
            file.setCreatorId(rs.getString("CREATOR_ID"));
            file.setType(rs.getString("TYPE"));
            file.setGood(rs.getLong("GOOD"));
            file.setFolderId(rs.getString("FOLDER_ID"));
            file.setUrl(rs.getString("URL"));
            file.setLastShareDate(rs.getTimestamp("LAST_SHARE_DATE"));
            file.setShares(rs.getLong("SHARES"));
            file.setOriginType(rs.getInt("ORIGIN_TYPE"));
            // Rows read from KMS_FILE are files, so the folder flag is set to false.
            file.setFolder(false);
            file.setOriginId(rs.getString("ORIGIN_ID"));
            file.setSize(rs.getLong("DIMENSION"));
            file.setDownloads(rs.getLong("DOWNLOADS"));
            file.setName(rs.getString("NAME"));
            file.setDiskId(rs.getString("DISK_ID"));
            file.setLastViewDate(rs.getTimestamp("LAST_VIEW_DATE"));
            file.setId(rs.getString("ID"));
            file.setLastModifyDate(rs.getTimestamp("LAST_MODIFY_DATE"));
            file.setLastEditDate(rs.getTimestamp("LAST_EDIT_DATE"));
            file.setViews(rs.getLong("VIEWS"));
            file.setPath(rs.getString("PATH"));
            file.setCreateDate(rs.getTimestamp("CREATE_DATE"));
        } catch (Exception e) {
            // Mapping errors are printed, and the fields that follow the failing one are left
            // unset.
            e.printStackTrace();
        }
    }

    /**
     * Desc:定义一种内部类型的RowMapper<FileEntity>,它将将结果集中的一条记录映射为java中的一个<FileEntity>，在每次执行查询后，会遍历结果集中的数据，并映射为T对象
     */
    private static class FileEntityRowMapper implements RowMapper<FileEntity> {

        @Override
        public FileEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Reads every KMS_FILE column, LAST_EDIT_DATE and TYPE included, so it needs
            // full-table rows such as those from SELECT *. The union SQL lacks LAST_EDIT_DATE and
            // renames TYPE to FILE_TYPE, so its rows go through FileObjectRowMapper instead.
            FileEntity file = new FileEntity();
            file.setCategorys(rs.getString("CATEGORYS"));
            file.setCategorysJson(JsonTmpUtil
                    .fromObject(!StringUtil.isBlank(rs.getString("CATEGORYS_JSON")) ? rs.getString("CATEGORYS_JSON") : jsonArray));
            file.setLastDownloadDate(rs.getTimestamp("LAST_DOWNLOAD_DATE"));
            file.setCollects(rs.getLong("COLLECTS"));
            file.setCreator(rs.getString("CREATOR"));
            file.setLastCollectDate(rs.getTimestamp("LAST_COLLECT_DATE"));
            file.setBad(rs.getLong("BAD"));
            file.setCreatorId(rs.getString("CREATOR_ID"));
            file.setType(rs.getString("TYPE"));
            file.setGood(rs.getLong("GOOD"));
            file.setFolderId(rs.getString("FOLDER_ID"));
            file.setUrl(rs.getString("URL"));
            file.setLastShareDate(rs.getTimestamp("LAST_SHARE_DATE"));
            file.setShares(rs.getLong("SHARES"));
            file.setOriginType(rs.getInt("ORIGIN_TYPE"));
            file.setFolder(false);
            file.setOriginId(rs.getString("ORIGIN_ID"));
            // DIMENSION holds the size value.
            file.setSize(rs.getLong("DIMENSION"));
            file.setDownloads(rs.getLong("DOWNLOADS"));
            file.setName(rs.getString("NAME"));
            file.setDiskId(rs.getString("DISK_ID"));
            file.setLastViewDate(rs.getTimestamp("LAST_VIEW_DATE"));
            file.setId(rs.getString("ID"));
            file.setLastModifyDate(rs.getTimestamp("LAST_MODIFY_DATE"));
            file.setLastEditDate(rs.getTimestamp("LAST_EDIT_DATE"));
            file.setViews(rs.getLong("VIEWS"));
            file.setPath(rs.getString("PATH"));
            file.setCreateDate(rs.getTimestamp("CREATE_DATE"));
            return file;
        }
    }

    /**
     * 校验排序字段为列名
     * 
     * @param field
     * @return
     */
    private static String sortColumn(String field) {
        // A null field passes unchanged. Otherwise the field must start with a letter or
        // underscore and contain only letters, digits, underscores and dots. "KF.CREATE_DATE"
        // passes, for example, but "NAME DESC" fails because of the space.
        if (field != null && !field.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            throw new IllegalArgumentException("Invalid sort field: " + field);
        }
        return field;
    }

    /**
     * 校验排序方式为 ASC 或 DESC
     * 
     * @param mode
     * @return
     */
    private static String sortMode(String mode) {
        // Null or blank modes pass, as does ASC or DESC in any case. The original string is
        // returned untrimmed, so " desc " is accepted and pasted into the SQL as written.
        if (!StringUtils.isBlank(mode) && !"ASC".equalsIgnoreCase(mode.trim()) && !"DESC".equalsIgnoreCase(mode.trim())) {
            throw new IllegalArgumentException("Invalid sort mode: " + mode);
        }
        return mode;
    }

    /**
     * 根据id创建查询 文件/文件夹的sql
     * 
     * @param id
     * @return
     */
    private String createFileObjectsSql(String id) {
        // Builds a two-branch UNION ALL that finds one id among both files and folders. Each
        // branch has one ? for that id.
        StringBuilder sql = new StringBuilder();
        sql.append("  SELECT ");
        sql.append(" CATEGORYS, ");
        sql.append(" CATEGORYS_JSON, ");
        sql.append(" LAST_DOWNLOAD_DATE, ");
        sql.append(" COLLECTS, ");
        sql.append(" CREATOR, ");
        sql.append(" LAST_COLLECT_DATE, ");
        sql.append(" BAD, ");
        sql.append(" CREATOR_ID, ");
        sql.append(" TYPE AS FILE_TYPE, ");
        // File rows carry 0 for FOLDER_TYPE, FOLDER and ORDER_NO so that they line up column for
        // column with folder rows in the union.
        sql.append(" 0 AS FOLDER_TYPE, ");
        sql.append(" GOOD, ");
        sql.append(" FOLDER_ID, ");
        sql.append(" URL, ");
        sql.append(" LAST_SHARE_DATE, ");
        sql.append(" SHARES, ");
        sql.append(" ORIGIN_TYPE, ");
        sql.append(" 0 AS FOLDER, ");
        sql.append(" ORIGIN_ID, ");
        sql.append(" DIMENSION, ");
        sql.append(" DOWNLOADS, ");
        sql.append(" NAME, ");
        sql.append(" DISK_ID, ");
        sql.append(" LAST_VIEW_DATE, ");
        sql.append(" LAST_MODIFY_DATE, ");
        sql.append(" VIEWS, ");
        sql.append(" CREATE_DATE, ");
        sql.append(" PATH, ");
        sql.append(" ID, ");
        sql.append(" 0 AS ORDER_NO ");
        sql.append(" FROM KMS_FILE WHERE ID = ? ");

        sql.append(" UNION ALL ");

        sql.append(" SELECT ");
        // The folder branch must list the same number of columns, in the same order, as the file
        // branch. Columns that only files have are filled with empty strings, zeros or NULLs.
        sql.append(" '' AS CATEGORYS, ");
        sql.append(" NULL AS CATEGORYS_JSON, ");
        // NULLIF of a value with itself always yields NULL, which gives a NULL typed as a
        // timestamp so the column types agree across both branches. NULLIF(1,1) does the same for
        // the integer ORIGIN_TYPE.
        sql.append(" NULLIF(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP) AS LAST_DOWNLOAD_DATE, ");
        sql.append(" 0 AS COLLECTS, ");
        sql.append(" CREATOR, ");
        sql.append(" NULLIF(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP) AS LAST_COLLECT_DATE, ");
        sql.append(" 0 AS BAD, ");
        sql.append(" CREATOR_ID, ");
        sql.append(" '' AS FILE_TYPE, ");
        sql.append(" TYPE AS FOLDER_TYPE, ");
        sql.append(" 0 AS GOOD, ");
        sql.append(" FOLDER_ID, ");
        sql.append(" '' AS URL, ");
        sql.append(" NULLIF(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP) AS LAST_SHARE_DATE, ");
        sql.append(" 0 AS SHARES, ");
        sql.append(" NULLIF(1,1) AS ORIGIN_TYPE, ");
        // FOLDER is 1 here and 0 in the file branch; FileObjectRowMapper reads it to decide which
        // entity to build.
        sql.append(" 1 AS FOLDER, ");
        sql.append(" '' AS ORIGIN_ID, ");
        sql.append(" 0 AS DIMENSION, ");
        sql.append(" 0 AS DOWNLOADS, ");
        sql.append(" NAME, ");
        sql.append(" DISK_ID, ");
        sql.append(" NULLIF(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP) AS LAST_VIEW_DATE, ");
        sql.append(" LAST_MODIFY_DATE, ");
        sql.append(" 0 AS VIEWS, ");
        sql.append(" CREATE_DATE, ");
        sql.append(" PATH, ");
        sql.append(" ID, ");
        sql.append(" ORDER_NO ");
        sql.append(" FROM KMS_FOLDER WHERE ID = ? ");
        return sql.toString();
    }

    /**
     * 根据条件返回根据 文件 查询文件集合的sql
     * 
     * @param conditions
     * @return
     */
    private String createListFileSql(String[] conditions) {
        // Joins the given conditions with AND after WHERE, and an empty array yields no WHERE
        // clause. The placeholders inside the conditions are bound once each, in array order.
        StringBuilder conditionsSQl = new StringBuilder();
        if (conditions.length > 0) {
            conditionsSQl.append(" WHERE ");
            for (int index = 0; index < conditions.length; index++) {
                if (index > 0) {
                    conditionsSQl.append(" AND ");
                }
                conditionsSQl.append(conditions[index]);
            }
        }
        StringBuilder sql = new StringBuilder();
        sql.append("  SELECT ");
        sql.append(" CATEGORYS, ");
        sql.append(" CATEGORYS_JSON, ");
        sql.append(" LAST_DOWNLOAD_DATE, ");
        sql.append(" COLLECTS, ");
        sql.append(" CREATOR, ");
        sql.append(" LAST_COLLECT_DATE, ");
        sql.append(" BAD, ");
        sql.append(" CREATOR_ID, ");
        sql.append(" TYPE AS FILE_TYPE, ");
        sql.append(" 0 AS FOLDER_TYPE, ");
        sql.append(" GOOD, ");
        sql.append(" FOLDER_ID, ");
        sql.append(" URL, ");
        sql.append(" LAST_SHARE_DATE, ");
        sql.append(" SHARES, ");
        sql.append(" ORIGIN_TYPE, ");
        sql.append(" 0 AS FOLDER, ");
        sql.append(" ORIGIN_ID, ");
        sql.append(" DIMENSION, ");
        sql.append(" DOWNLOADS, ");
        sql.append(" NAME, ");
        sql.append(" DISK_ID, ");
        sql.append(" LAST_VIEW_DATE, ");
        sql.append(" LAST_MODIFY_DATE, ");
        sql.append(" VIEWS, ");
        sql.append(" CREATE_DATE, ");
        sql.append(" PATH, ");
        sql.append(" ID, ");
        sql.append(" 0 AS ORDER_NO ");
        // Uses the same column layout as createListFileObjectsSql, so FileObjectRowMapper can read
        // rows from either query.
        sql.append(" FROM ").append(this.getSchema()).append("KMS_FILE ").append(conditionsSQl);
        return sql.toString();
    }

    /**
     * 根据条件返回根据 文件和文件夹 查询集合的sql
     * 
     * @param conditions
     * @return
     */
    private String createListFileObjectsSql(String[] conditions) {
        // Same WHERE builder as createListFileSql, but the clause is appended to both branches.
        // Each placeholder therefore occurs twice, and callers must pass the parameter list twice:
        // first all values for the file branch, then all values for the folder branch.
        StringBuilder conditionsSQl = new StringBuilder();
        if (conditions.length > 0) {
            conditionsSQl.append(" WHERE ");
            for (int index = 0; index < conditions.length; index++) {
                if (index > 0) {
                    conditionsSQl.append(" AND ");
                }
                conditionsSQl.append(conditions[index]);
            }
        }
        StringBuilder sql = new StringBuilder();
        sql.append("  SELECT ");
        sql.append(" CATEGORYS, ");
        sql.append(" CATEGORYS_JSON, ");
        sql.append(" LAST_DOWNLOAD_DATE, ");
        sql.append(" COLLECTS, ");
        sql.append(" CREATOR, ");
        sql.append(" LAST_COLLECT_DATE, ");
        sql.append(" BAD, ");
        sql.append(" CREATOR_ID, ");
        sql.append(" TYPE AS FILE_TYPE, ");
        sql.append(" 0 AS FOLDER_TYPE, ");
        sql.append(" GOOD, ");
        sql.append(" FOLDER_ID, ");
        sql.append(" URL, ");
        sql.append(" LAST_SHARE_DATE, ");
        sql.append(" SHARES, ");
        sql.append(" ORIGIN_TYPE, ");
        sql.append(" 0 AS FOLDER, ");
        sql.append(" ORIGIN_ID, ");
        sql.append(" DIMENSION, ");
        sql.append(" DOWNLOADS, ");
        sql.append(" NAME, ");
        sql.append(" DISK_ID, ");
        sql.append(" LAST_VIEW_DATE, ");
        sql.append(" LAST_MODIFY_DATE, ");
        sql.append(" VIEWS, ");
        sql.append(" CREATE_DATE, ");
        sql.append(" PATH, ");
        sql.append(" ID, ");
        sql.append(" 0 AS ORDER_NO ");
        sql.append(" FROM ").append(this.getSchema()).append("KMS_FILE ").append(conditionsSQl);

        sql.append(" UNION ALL ");

        sql.append(" SELECT ");
        sql.append(" '' AS CATEGORYS, ");
        // Folder rows fill the columns that only files have with constants. The column count and
        // order must match the file branch or the UNION ALL fails.
        sql.append(" null AS CATEGORYS_JSON, ");
        sql.append(" NULLIF(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP) AS LAST_DOWNLOAD_DATE, ");
        sql.append(" 0 AS COLLECTS, ");
        sql.append(" CREATOR, ");
        sql.append(" NULLIF(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP) AS LAST_COLLECT_DATE, ");
        sql.append(" 0 AS BAD, ");
        sql.append(" CREATOR_ID, ");
        sql.append(" '' AS FILE_TYPE, ");
        sql.append(" TYPE AS FOLDER_TYPE, ");
        sql.append(" 0 AS GOOD, ");
        sql.append(" FOLDER_ID, ");
        sql.append(" '' AS URL, ");
        sql.append(" NULLIF(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP) AS LAST_SHARE_DATE, ");
        sql.append(" 0 AS SHARES, ");
        sql.append(" NULLIF(1,1) AS ORIGIN_TYPE, ");
        sql.append(" 1 AS FOLDER, ");
        sql.append(" '' AS ORIGIN_ID, ");
        sql.append(" 0 AS DIMENSION, ");
        sql.append(" 0 AS DOWNLOADS, ");
        sql.append(" NAME, ");
        sql.append(" DISK_ID, ");
        sql.append(" NULLIF(CURRENT_TIMESTAMP,CURRENT_TIMESTAMP) AS LAST_VIEW_DATE, ");
        sql.append(" LAST_MODIFY_DATE, ");
        sql.append(" 0 AS VIEWS, ");
        sql.append(" CREATE_DATE, ");
        sql.append(" PATH, ");
        sql.append(" ID, ");
        sql.append(" ORDER_NO ");
        // The same condition text is applied to KMS_FOLDER, so every column a condition names must
        // exist in both tables, as NAME, FOLDER_ID, DISK_ID and ID do.
        sql.append(" FROM ").append(this.getSchema()).append("KMS_FOLDER ").append(conditionsSQl);
        return sql.toString();
    }

    /**
     * 包装分页
     * 
     * @param sql
     * @param pageNo
     * @param linesPerPage
     * @param orderByFileIds
     * @param orderByModes
     * @return
     */
    protected abstract String buildLimitString(String sql, int pageNo, int linesPerPage, String[] orderByFileIds, String[] orderByModes)
            throws SQLException;

    /**
     * Desc:定义一种内部类型的RowMapper<FileObject>,它将将结果集中的一条记录映射为java中的一个<FileObject>，在每次执行查询后，会遍历结果集中的数据，并映射为T对象
     */
    private static class FileObjectRowMapper implements RowMapper<FileObject> {

        @Override
        public FileObject mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The FOLDER column, 1 for folder rows and 0 for file rows in the union SQL, decides
            // whether a FolderEntity or a FileEntity is built.
            boolean isFolder = rs.getBoolean("FOLDER");
            if (isFolder) {
                FolderEntity folder = new FolderEntity();
                // The folder type comes from the FOLDER_TYPE alias, which the folder branch fills
                // from KMS_FOLDER.TYPE.
                folder.setType(rs.getInt("FOLDER_TYPE"));
                folder.setCreator(rs.getString("CREATOR"));
                folder.setFolder(true);
                folder.setOrderNo(rs.getInt("ORDER_NO"));
                // For folders, DIMENSION is the constant 0 supplied by the union.
                folder.setSize(rs.getLong("DIMENSION"));
                folder.setName(rs.getString("NAME"));
                folder.setCreatorId(rs.getString("CREATOR_ID"));
                folder.setDiskId(rs.getString("DISK_ID"));
                folder.setId(rs.getString("ID"));
                folder.setPath(rs.getString("PATH"));
                folder.setLastModifyDate(rs.getTimestamp("LAST_MODIFY_DATE"));
                folder.setFolderId(rs.getString("FOLDER_ID"));
                folder.setCreateDate(rs.getTimestamp("CREATE_DATE"));
                return folder;
            } else {
                FileEntity file = new FileEntity();
                file.setCategorys(rs.getString("CATEGORYS"));
                file.setCategorysJson(JsonTmpUtil
                        .fromObject(!StringUtil.isBlank(rs.getString("CATEGORYS_JSON")) ? rs.getString("CATEGORYS_JSON") : jsonArray));
                file.setLastDownloadDate(rs.getTimestamp("LAST_DOWNLOAD_DATE"));
                file.setCollects(rs.getLong("COLLECTS"));
                file.setCreator(rs.getString("CREATOR"));
                file.setLastCollectDate(rs.getTimestamp("LAST_COLLECT_DATE"));
                file.setBad(rs.getLong("BAD"));
                file.setCreatorId(rs.getString("CREATOR_ID"));
                // The file type is read from the FILE_TYPE alias rather than TYPE because the
                // union renames that column. LAST_EDIT_DATE is not selected by the union, so it is
                // left unset.
                file.setType(rs.getString("FILE_TYPE"));
                file.setGood(rs.getLong("GOOD"));
                file.setFolderId(rs.getString("FOLDER_ID"));
                file.setUrl(rs.getString("URL"));
                file.setLastShareDate(rs.getTimestamp("LAST_SHARE_DATE"));
                file.setShares(rs.getLong("SHARES"));
                file.setOriginType(rs.getInt("ORIGIN_TYPE"));
                file.setFolder(false);
                file.setOriginId(rs.getString("ORIGIN_ID"));
                file.setSize(rs.getLong("DIMENSION"));
                file.setDownloads(rs.getLong("DOWNLOADS"));
                file.setName(rs.getString("NAME"));
                file.setDiskId(rs.getString("DISK_ID"));
                file.setLastViewDate(rs.getTimestamp("LAST_VIEW_DATE"));
                file.setId(rs.getString("ID"));
                file.setLastModifyDate(rs.getTimestamp("LAST_MODIFY_DATE"));
                file.setViews(rs.getLong("VIEWS"));
                file.setPath(rs.getString("PATH"));
                file.setCreateDate(rs.getTimestamp("CREATE_DATE"));
                return file;
            }
        }
    }

    /**
     * Maps rows that carry userName and fileUploadCount columns into ContributionFileCount. As a
     * non-static inner class, it can only be created through an instance of this DAO.
     */
    public class ContributionFileCountRowMapper implements RowMapper<ContributionFileCount> {
        @Override
        public ContributionFileCount mapRow(ResultSet rs, int rowNum) throws SQLException {
            ContributionFileCount contributionFileCount = new ContributionFileCount();
            contributionFileCount.setUserName(rs.getString("userName"));
            contributionFileCount.setFileUploadCount(rs.getInt("fileUploadCount"));
            return contributionFileCount;
        }
    }
}
