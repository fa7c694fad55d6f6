package com.almevio.km.core.file.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.core.file.model.ContributionFileCount;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The implementations shown extend AbstractFileDAO, one per spring.datasource.db-type value (DM,
 * MSSQL, MYSQL, ORACLE), so only one of them registers for a given setting.
 */
public interface FileDAO extends IDAO {
    /**
     * 获取文件夹下的所有文件
     *
     * @param folderId 文件夹Id
     * @return
     * @throws Exception
     */
    List<FileEntity> listFilesByFolderId(String folderId) throws Exception;

    /**
     * 根据DiskId 列出文件列表
     *
     * @param diskId
     * @return
     * @throws Exception
     */
    List<FileEntity> listFilesByDiskId(String diskId) throws Exception;

    /**
     * 分页查询文件夹下的文件
     *
     * @param folderId  文件夹Id
     * @param page      页码
     * @param linesPerPage 每页显示条数
     */
    DataPackage<FileObject> queryFileObjectsByFolderId(String folderId, int linesPerPage, int page) throws Exception;

    /**
     * 获取文件夹下的文件，并排序
     * @param folderId
     * @param orderbyField
     * @param orderbyMode
     * @param linesPerPage
     * @param page
     * @return
     * @throws Exception
     */
    DataPackage<FileObject> queryFileObjectsByFolderIdWithSort(String folderId,
                                                               String orderbyField,
                                                               String orderbyMode,
                                                               int linesPerPage,
                                                               int page) throws Exception;
    /**
     * 获取文件夹下的所有文件
     *
     * @param folderId 文件夹Id
     * @return
     * @throws Exception
     */
    List<FileObject> listFileObjectsByFolderId(String folderId) throws Exception;

    List<FileEntity> listFilesByPath(String path) throws Exception;

    void batchUpdate(List<FileEntity> files) throws Exception;

    /**
     * Takes linesPerPage before pageNo, like queryFileObjectsByFolderId. The owner query and
     * listFilesByShare take them the other way round, so check the order at each call.
     */
    DataPackage<FileEntity> queryFiles(String fileName, String orderByField, String orderMode, int linesPerPage, int pageNo) throws Exception;

    FileObject findByFileObjectId(String objectId) throws Exception;

    List<FileEntity> listFilesByFileIds(List<String> fileIds) throws Exception;

    boolean isSharedFileExistInFolder(String fileId, String folderId) throws Exception;

    /**
     * Sums DIMENSION over files whose PATH contains any of the folder ids, plus the files listed
     * by id. Neither array may be null, though either may be empty. In the shown implementations
     * an empty or failing folder query counts as 0.
     */
    long countFilesSizesByFileIds(String[] folderIds, String[] fileIds) throws Exception;

    /**
     * 获取owner 的文件列表，并排序
     * @param ownerId  所有者ID
     * @param fileName
     * @param orderByField  排序字段
     * @param orderMode  排序类型
     * @param pageNo
     * @param linesPerPage
     * @return
     * @throws Exception
     */
    DataPackage<FileObject> queryFileObjectsByOwnerIdAndFileNameWithSort(String ownerId, String fileName, String orderByField, String orderMode, int pageNo, int linesPerPage) throws Exception;


    /**
     * linesPerPage comes before page.
     */
    DataPackage<FileEntity> queryFilesOByDiskTypes(int[] diskTypes, String userId, String orderbyField, String orderbyMode, int linesPerPage, int page) throws Exception;

    /**
     * 根据origin_id = null
     * @param diskTypes
     * @param userId
     * @param orderbyField
     * @param orderbyMode
     * @param linesPerPage
     * @param page
     * @return
     * @throws Exception
     */
    DataPackage<FileEntity> queryFilesLastEditNotNull(int[] diskTypes, String userId, String orderbyField, String orderbyMode, int linesPerPage, int page) throws Exception;

    /**
     * linesPerPage comes before page. The caller passes no sort arguments.
     */
    DataPackage<FileEntity> queryFilesLastPreview(int[] diskTypes, String userId, int linesPerPage, int page) throws Exception;

    /**
     * 获取文件浏览量，下载量
     * @param diskId
     * @return
     * @throws Exception
     */
    Map<String,Object> getViewsAndDowloadsWithNumbersByDiskId(String diskId) throws Exception;

    /**
     * 统计用户上传的文件数量
     * @param topCount
     * @return
     * @throws Exception
     */
    List<ContributionFileCount> listByContributionFileCount(int topCount)throws Exception;

    IEntity createShare(IEntity share) throws Exception;

    /**
     * pageNo comes before linesPerPage here, unlike queryFiles.
     */
    DataPackage<FileEntity> listFilesByShare(String userId, String orderByField, String orderMode, int pageNo, int linesPerPage) throws Exception;
    /**
     * 用户搜索条件查询
     * @param categoryName
     * @param userIds
     * @param beginTime
     * @param endTime
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    DataPackage<FileEntity> queryFile(String categoryName, List<String> userIds, Date beginTime, Date endTime, int linesPerPage, int pageNo) throws Exception;

    List<FileEntity> listFile(String categoryName, List<String> userIds, Date beginTime, Date endTime) throws Exception;
    /**
     * 编辑文件后,插入时间和用户id
     * @param editorId
     * @param editTime
     * @param fileId
     */
    void insertEditTable(String editorId,Date editTime,String fileId)throws Exception;

    /**
     * 预览文件后,插入时间和用户id
     * @param previewerId
     * @param previewerTime
     * @param fileId
     * @throws Exception
     */
    void insertPreviewTable(String previewerId,Date previewerTime,String fileId)throws Exception;

    /**
     * 搜索预览过的文件
     * @param isSuperUser
     * @param fileName
     * @param userId
     * @param deptId
     * @param previewResourceIds
     * @param orderByfield
     * @param orderMode
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */

    DataPackage<FileEntity> queryFilesByUserIdAndDeptIdAndPreviewResourceIds(boolean isSuperUser, String fileName,
                                                                             String userId, String deptId, List<String> previewResourceIds, String orderByfield,
                                                                             String orderMode, int linesPerPage,
                                                                             int pageNo) throws Exception;


    /**
     * 根据名称和folder
     */
    FileEntity findByFileNameAndFolderId(String fileName, String folderId);

    /**
     * 扩展目录获取文件
     *
     * @return
     */
    List<FileEntity> listByCategoryId(String categoryId) throws Exception;

    Integer countFilesByUserIdAndOriginId(String userId,String originType) throws Exception;

    /**
     * Returns a raw DataPackage. The Oracle implementation fills it with maps keyed count, name
     * and avatar, and sets rowCount to the number of distinct creators.
     */
    DataPackage getAllUserUploadFileCount(int linesPerPage, int page) throws Exception;

    void insertFileOutSideShare(String fileId, String shareTimeOut)throws Exception;

    String queryShareTimeOutByFileId(String fileId)throws Exception;
}
