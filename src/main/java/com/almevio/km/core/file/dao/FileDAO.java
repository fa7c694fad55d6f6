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

    DataPackage<FileEntity> queryFiles(String userId, String orderbyField, String orderbyMode, int linesPerPage, int page) throws Exception;

    FileObject findByFileObjectId(String objectId) throws Exception;

    List<FileEntity> listFilesByFileIds(List<String> originalIds) throws Exception;

    boolean isSharedFileExistInFolder(String folderId, String fileId) throws Exception;

    long countFilesSizesByFileIds(String[] folderIds, String[] fileIds) throws Exception;

    /**
     * 获取owner 的文件列表，并排序
     * @param ownerId  所有者ID
     * @param fileName
     * @param orderbyField  排序字段
     * @param orderbyMode  排序类型
     * @param linesPerPage
     * @param page
     * @return
     * @throws Exception
     */
    DataPackage<FileObject> queryFileObjectsByOwnerIdAndFileNameWithSort(String ownerId, String fileName, String orderbyField, String orderbyMode, int linesPerPage, int page) throws Exception;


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

    DataPackage<FileEntity> listFilesByShare(String userId, String orderbyField, String orderbyMode, int linesPerPage, int page) throws Exception;
    /**
     * 用户搜索条件查询
     * @param folderId
     * @param fileType
     * @param startDate
     * @param endDate
     * @param linesPerPage
     * @param page
     * @return
     * @throws Exception
     */
    DataPackage<FileEntity> queryFile(String folderId, List<String> fileType, Date startDate, Date endDate, int linesPerPage, int page) throws Exception;

    List<FileEntity> listFile(String folderId, List<String> fileType, Date startDate, Date endDate) throws Exception;
    /**
     * 编辑文件后,插入时间和用户id
     * @param fileId
     * @param updateDate
     * @param userId
     */
    void insertEditTable(String fileId,Date updateDate,String userId)throws Exception;

    /**
     * 预览文件后,插入时间和用户id
     * @param fileId
     * @param previewDate
     * @param userId
     * @throws Exception
     */
    void insertPreviewTable(String fileId,Date previewDate,String userId)throws Exception;

    /**
     * 搜索预览过的文件
     * @param isNow
     * @param userId
     * @param deptId
     * @param diskId
     * @param fileIds
     * @param fileName
     * @param fileType
     * @param linesPerPage
     * @param page
     * @return
     * @throws Exception
     */

    DataPackage<FileEntity> queryFilesByUserIdAndDeptIdAndPreviewResourceIds(boolean isNow, String userId,
                                                                             String deptId, String diskId, List<String> fileIds, String fileName,
                                                                             String fileType, int linesPerPage,
                                                                             int page) throws Exception;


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

    Integer countFilesByUserIdAndOriginId(String creatorId,String originId) throws Exception;

    DataPackage getAllUserUploadFileCount(int linesPerPage, int page) throws Exception;

    void insertFileOutSideShare(String shareTimeOut, String shareId)throws Exception;

    String queryShareTimeOutByFileId(String fileId)throws Exception;
}
