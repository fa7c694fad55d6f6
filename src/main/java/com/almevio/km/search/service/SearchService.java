package com.almevio.km.search.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.search.engine.SearchFile;
import com.almevio.km.search.keyword.model.Keyword;
import com.almevio.km.user.model.KmsUser;

/**
 * 文档搜索服务接口
 */
public interface SearchService {
	/**
	 * 查询最新上传的云盘文件信息｛有排序，有分页｝
	 * 
	 * @param diskTypes
	 *            云盘类型
	 * @param userId
	 *            用户ID
	 * @param pageNo
	 *            当前页码
	 * @param linesPerPage
	 *            每页条数
	 * @return
	 * @throws Exception
	 */
	public DataPackage<FileEntity> queryFilesOrderByCreateDateAndDiskTypes(int[] diskTypes, String userId, int pageNo, int linesPerPage)
			throws Exception;

	/**
	 * 查询最新编辑的云盘文件信息｛有排序，有分页｝
	 * 
	 * @param diskTypes
	 *            云盘类型
	 * @param userId
	 *            用户ID
	 * @param pageNo
	 *            当前页码
	 * @param linesPerPage
	 *            每页条数
	 * @return
	 * @throws Exception
	 */
	public DataPackage<FileEntity> queryFilesOrderByRecentEditDataAndDiskTypes(int[] diskTypes, String userId, int pageNo, int linesPerPage)
			throws Exception;

	/**
	 * 查询最新预览的云盘文件信息｛有排序，有分页｝
	 * 
	 * @param diskTypes
	 *            云盘类型
	 * @param userId
	 *            用户ID
	 * @param pageNo
	 *            当前页码
	 * @param linesPerPage
	 *            每页条数
	 * @return
	 * @throws Exception
	 */
	public DataPackage<FileEntity> queryFilesOrderByRecentPreviewDataAndDiskTypes(int[] diskTypes, String userId, int pageNo, int linesPerPage)
			throws Exception;

	/**
	 * 查询热门浏览私人文档信息｛有排序，有分页｝
	 * 
	 * @param diskTypes
	 *            查询云盘类型
	 * @param linesPerPage
	 *            每页条数
	 * @return
	 * @throws Exception
	 */
	public DataPackage<FileEntity> queryFilesOrderByViewDateAndDiskTypes(int[] diskTypes, int pageNo, int linesPerPage) throws Exception;

	/**
	 * 查询热度文档信息｛按照热度排序即34最多3，4其次4，3次之｝
	 * 
	 * @param diskTypes
	 *            查询云盘类型
	 * @param linesPerPage
	 *            每页条数
	 * @return
	 * @throws Exception
	 */
	public DataPackage<FileEntity> queryFilesOrderByHotViewAndDiskTypes(int[] diskTypes, int pageNo, int linesPerPage) throws Exception;

	/**
	 * 查询个人最新分享信息｛有排序，有分页｝
	 * 
	 * @param diskTypes
	 *            查询云盘类型
	 * @return
	 * @throws Exception
	 */
	public DataPackage<FileEntity> queryFilesOrderByShareDateAndDiskTypes(int[] diskTypes, int pageNo, int linesPerPage) throws Exception;

	/**
	 * 查询个人最新搜索文档关键字信息
	 * 
	 * @param linesPerPage
	 *            关键字条数
	 * @param userId
	 *            用户id
	 * @return
	 * @throws Exception
	 */
	public DataPackage<Keyword> queryFilesOrderBySearchDate(String userId, int pageNo, int linesPerPage) throws Exception;

	/**
	 * 根据关键字检索索引文档
	 * 
	 * @param keyWord
	 *            关键字
	 * @param selectTitle
	 *            检索标题
	 * @param selectContent
	 *            检索内容
	 * @param fileTypes
	 *            文档类型
	 * @param creator
	 *            创建者
	 * @param creatorIds
	 *            创建者id
	 * @param categoryIds
	 *            分类id
	 * @param beginTime
	 *            开始时间
	 * @param endTime
	 *            结束时间
	 * @param scope
	 *            CloudFilterBean.SCOPE_ENTERPRISE , CloudFilterBean.SCOPE_SHARE,
	 *            agentId
	 * @param pageNo
	 * @param linesPerPage
	 * @return
	 * @throws Exception
	 */
	public DataPackage<SearchFile> queryFiles(String keyWord, boolean selectTitle, boolean selectContent, String[] fileTypes, String creator,
			String[] creatorIds, String[] categoryIds, String beginTime, String endTime, int[] scope, int pageNo, int linesPerPage, KmsUser user)
					throws Exception;
}
