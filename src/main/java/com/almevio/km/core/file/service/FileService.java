package com.almevio.km.core.file.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.IService;
import com.almevio.km.core.file.model.ContributionFileCount;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.macro.runner.KmsRunner;
import com.almevio.km.user.model.KmsUser;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * File operations on top of IService<FileEntity>. Paging arguments are not in one order across
 * methods. Most take linesPerPage then pageNo, but getShareFilesList takes pageNo then
 * linesPerPage, and queryFileObjectsByOwnerIdAndFileNameWithSort takes page then lines. Check each
 * signature before calling, because swapped ints still compile. Some queries return FileObject
 * instead of FileEntity. moveFilesToFolder has three overloads: by entities, by entities with a
 * target disk, and by id arrays. findByFileNameAndFolderId and renameFileNameByRepeatFile declare
 * no checked exception, unlike the other methods.
 */
public interface FileService extends IService<FileEntity> {
	/**
	 * 根据文件夹ID获取文件列表
	 * 
	 * @param folderId
	 * @return
	 * @throws Exception
	 */
	List<FileEntity> listFilesByFolderId(String folderId) throws Exception;

	/**
	 * 根据网盘获取全部文件列表
	 * 
	 * @param diskId
	 * @return
	 * @throws Exception
	 */
	List<FileEntity> listFilesByDiskId(String diskId) throws Exception;

	/**
	 * 重命名文件
	 * 
	 * @param fileId
	 * @param newName
	 * @return
	 * @throws Exception
	 */
	FileEntity reNameFile(String fileId, String newName) throws Exception;

	/**
	 * 收藏附件到 Km
	 * 
	 * @param fileId
	 * @param userId
	 * @throws Exception
	 */
	void collectFileToUserKm(String fileId, String userId) throws Exception;

	/**
	 * 收藏附件到文件夹
	 * 
	 * @param fileId
	 * @param folderId
	 * @throws Exception
	 */
	void collectFileToFolder(String fileId, String folderId) throws Exception;

	/**
	 * 分享文件到团队空间/项目空间
	 * 
	 * @param fileId
	 * @throws Exception
	 */
	void shareFileToStageIds(String fileId, String[] stageIds) throws Exception;

	/**
	 * 下载
	 * 
	 * @param file
	 * @param out
	 * @throws Exception
	 */
	void download(FileEntity file, OutputStream out) throws Exception;

	/**
	 * Overload for a java.io.File rather than a FileEntity record. Both write the content to out.
	 */
	void download(File file, OutputStream out) throws Exception;

	/**
	 * 在线预览
	 * 
	 * @param fileId
	 * @return
	 * @throws Exception
	 */
	String previewFileByFileId(String fileId) throws Exception;

	/**
	 * 根据创建日期获取文件列表
	 * 
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByCreateDate(int linesPerPage, int pageNo) throws Exception;

	/**
	 * 根据分享日期获取文件列表
	 * 
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByShareDate(int linesPerPage, int pageNo) throws Exception;

	/**
	 * 根据查看日期获取文件列表
	 * 
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByViewDate(int linesPerPage, int pageNo) throws Exception;

	/**
	 * 根据共享 日期和网盘 查看文件
	 * 
	 * @param diskTypes
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByShareDateAndDiskTypes(int[] diskTypes, int linesPerPage, int pageNo)
			throws Exception;

	/**
	 * 根据当前用户 上传日期 网盘 查看文件
	 * 
	 * @param diskTypes
	 * @param userId
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByCreateDateAndDiskTypes(int[] diskTypes, String userId, int linesPerPage, int pageNo)
			throws Exception;

	/**
	 * 空间管理 根据当前用户最近编辑日期
	 * 
	 * @param diskTypes
	 * @param userId
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByRecentEditDateAndDiskTypes(int[] diskTypes, String userId, int linesPerPage,
			int pageNo) throws Exception;

	/**
	 * 空间管理 查询用户最近预览的文件
	 * 
	 * @param diskTypes
	 * @param userId
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByRecentPreviewDateAndDiskTypes(int[] diskTypes, String userId, int linesPerPage,
			int pageNo) throws Exception;

	/**
	 * 根据网盘查看时间 获取文件列表
	 * 
	 * @param diskTypes
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByViewDateAndDiskTypes(int[] diskTypes, int linesPerPage, int pageNo)
			throws Exception;

	/**
	 * 根据网盘热门浏览 获取文件列表
	 * 
	 * @param diskTypes
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileEntity> queryFilesOrderByHotViewAndDiskTypes(int[] diskTypes, int linesPerPage, int pageNo) throws Exception;

	/**
	 * 根据文件夹ID获取文件对象列表
	 * 
	 * @param folderId
	 * @return
	 * @throws Exception
	 */
	List<FileObject> listFileObjectsByFolderId(String folderId) throws Exception;

	/**
	 * 根据文件夹ID查询文件对象列表
	 * 
	 * @param folderId
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileObject> queryFileObjectsByFolderId(String folderId, int linesPerPage, int pageNo) throws Exception;

	/**
	 * 根据文件夹ID排序查询文件对象列表
	 * 
	 * @param folderId
	 * @param orderByField
	 * @param orderMode
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage<FileObject> queryFileObjectsByFolderIdWithSort(String folderId, String orderByField,
			String orderMode, int linesPerPage, int pageNo) throws Exception;

	/**
	 * 移动或复制到指定文件夹
	 * 
	 * @param files
	 * @param folder
	 * @throws Exception
	 */
	void moveFilesToFolder(Collection<FileEntity> files, FolderEntity folder) throws Exception;

	/**
	 * 移动文件夹/附件
	 * 
	 * @param files
	 * @param folder
	 * @param diskId
	 * @throws Exception
	 */
	void moveFilesToFolder(Collection<FileEntity> files, FolderEntity folder, String diskId) throws Exception;

	/**
	 * 批量移动文件
	 * 
	 * @param fileIds
	 * @param folderId
	 * @throws Exception
	 */
	void moveFilesToFolder(String[] fileIds, String folderId) throws Exception;

	/**
	 * 下载多类型文件
	 * 
	 * @param folderIds
	 * @param fileIds
	 * @param outputStream
	 * @throws Exception
	 */
	void downloads(String[] folderIds, String[] fileIds, OutputStream outputStream) throws Exception;

	/**
	 * 获得独立附件
	 * 
	 * @param fileObjectId
	 * @return
	 */
	FileObject findByFileObjectId(String fileObjectId) throws Exception;

	/**
	 * 获取文件目录
	 * 
	 * @param userId
	 * @return
	 */
	String getTeamStageTreeByUserId(String userId) throws Exception;

	/**
	 * 查询文件列表
	 * 
	 * @param fileIds
	 * @return
	 */
	List<FileEntity> listFilesByFileIds(List<String> fileIds) throws Exception;

	/**
	 * 判断用户是否收藏了文件
	 * 
	 * @param fileId
	 * @param userId
	 * @return
	 */
	boolean isFileCollectedByUser(String fileId, String userId) throws Exception;

	/**
	 * 计算文件总大小
	 * 
	 * @param folderIds
	 * @param fileIds
	 * @return
	 */
	long countFilesSizesByFileIds(String[] folderIds, String[] fileIds) throws Exception;

	/**
	 * 分页查询文件夹
	 *
	 * @param ownerId
	 * @param fileName
	 * @param orderByField
	 * @param orderByMode
	 * @param page
	 * @param lines
	 * @return
	 */
	DataPackage<FileObject> queryFileObjectsByOwnerIdAndFileNameWithSort(String ownerId, String fileName,
			String orderByField, String orderByMode, int page, int lines) throws Exception;

	/**
	 * 根据网盘ID查询浏览量与下载量
	 * 
	 * @param diskId
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> getViewsAndDowloadsWithNumbersByDiskId(String diskId) throws Exception;

	/**
	 * 查询贡献榜
	 * 
	 * @param topCount
	 * @return
	 * @throws Exception
	 */
	List<ContributionFileCount> listByContributionFileCount(int topCount) throws Exception;

	/**
	 * 分享文件到联系人
	 * @param fileId
	 * @param userIds
	 * @param sharer
	 * @throws Exception
	 */
	void shareFileToPerson(String fileId, String[] userIds, KmsUser sharer) throws Exception;

	/**
	 * 获取当前用户下的分享文件
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public DataPackage<FileEntity> getShareFilesList(String userId, String orderByField, String orderMode,int pageNo, int linesPerPage) throws Exception;

	/**
	 * 历史搜索
	 * @param categoryName
	 * @param userIds
	 * @param beginTime
	 * @param endTime
	 */
	DataPackage<FileEntity> queryFile(String categoryName, List<String> userIds, Date beginTime, Date endTime, int linesPerPage,
			int pageNo) throws Exception;

	/**
	 * Unpaged counterpart of queryFile, taking the same category, user and time-range filters.
	 */
	List<FileEntity> listFile(String categoryName, List<String> userIds, Date beginTime, Date endTime) throws Exception;

	/**
	 * @Description 创建空文件
	 * @Param
	 * @return
	 * @throws Exception
	 **/
	String createEmptyFile(String diskId, String folderId, KmsUser user) throws Exception;

	/**
	 * 新增编辑过文档表
	 * 
	 * @param editorId
	 * @param editTime
	 * @param fileId
	 */
    void insertEditTable(String editorId, Date editTime, String fileId) throws Exception;

    /**
     * 插入预览表
     *
     * @param previewerId
     * @param previewerTime
     * @param fileId
     */
    void insertPreviewTable(String previewerId, Date previewerTime, String fileId) throws Exception;

    /**
     * @Description 新增
     * @Param
     * @return
     * @throws Exception
     **/
	IEntity onlyCreate(IEntity entity) throws Exception;

	/**
	 * 新增并加入队列
	 * @param entity
	 * @return
	 * @throws Exception
	 */
	IEntity onlyCreateAndAddTask(IEntity entity) throws Exception;

	/**
	 * @Description 创建归档文件
	 * @Param
	 * @return
	 * @throws Exception
	 **/
	void createArchiveFile(String id, String diskId, String fileName, long fileSize, String folderId)
			throws Exception;

	/**
	 * @Description 获取该环节资料库文件
	 * @Param
	 *
	 * @return
	 * @throws Exception
	 **/
	DataPackage<FileEntity> queryFilesByUserIdAndDeptIdAndOperationCode(
			boolean isSuperUser, String fileName, String userId, String deptId, String orderByfield,
			String orderMode, int linesPerPage, int pageNo) throws Exception;

	/**
	 * 根据fileName和folderId判断文件是否唯一
	 * 
	 * @param fileName
	 * @param folderId
	 * @return
	 */
	FileEntity findByFileNameAndFolderId(String fileName, String folderId);

	/**
	 * 循环判断文件重命名不一致
	 * 
	 * @param fileName
	 * @param folderId
	 * @return
	 */
	String renameFileNameByRepeatFile(String fileName, String folderId);

	/**
	 * 获取文件的自动分类
	 * 
	 * @param fileId
	 * @return
	 * @throws Exception
	 */
	Map listAutoCategorysByFileId(String fileId) throws Exception;

	/**
	 * 根据标签查询文件
	 * 
	 * @param categoryId
	 * @return
	 */
	List<FileEntity> listByCategoryId(String categoryId) throws Exception;

	/**
	 * 移动端在线预览
	 * 
	 * @param fileId
	 * @param viewer
	 * @param runner
	 * @return
	 */

	String mobilePreviewFileByFileId(String fileId, String viewer, KmsRunner runner) throws Exception;

	/**
	 * 根据源文件ID和当前用户查询当前用户拷贝的文件是否已存在
	 * 
	 * @param userId
	 * @param originType
	 * @return
	 * @throws Exception
	 */
	Integer countFilesByUserIdAndOriginId(String userId, String originType) throws Exception;

	/**
	 * 分页查询所有用户上传文件数
	 * 
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	DataPackage getAllUserUploadFileCount(int linesPerPage, int pageNo) throws Exception;

	/**
	 * 记录文件外部分享
	 * 
	 * @return
	 */
	void insertFileOutSideShare(String fileId, String shareTime) throws Exception;

	/**
	 * 根据文件ID判断分享的文件是否已过期
	 * 
	 * @return
	 */
	String queryShareTimeOutByFileId(String fileId) throws Exception;

}
