package com.almevio.km.core.folder.service;

import com.almevio.km.common.service.IService;
import com.almevio.km.core.folder.model.FolderEntity;

import java.util.Date;
import java.util.List;

/**
 * 文件夹 Service 层 接口。
 * 
 */
public interface FolderService extends IService<FolderEntity> {

	/**
	 * 文件夹重命名
	 * @param folderId
	 * @param reName
	 * @return
	 * @throws Exception
	 */
	public FolderEntity reNameFolder(String folderId, String reName)throws Exception;
	
	/**
	 * 置顶文件夹
	 * @param folderId
	 * @return
	 * @throws Exception
	 */
	public FolderEntity topFolder(String folderId) throws Exception;
	
	/**
	 * 取消置顶
	 * @param folderId
	 * @return
	 * @throws Exception
	 */
	public FolderEntity removeTopFolder(String folderId) throws Exception;
	
	/**
	 * 移动文件夹
	 * @param folderId
	 * @param destFolderId
	 * @throws Exception
	 */
	public void moveFolder(String folderId, String destFolderId) throws Exception;

	public List<FolderEntity> listFoldersByDiskId(String diskId)throws Exception;
	/**
	 * Looks up the folder of type 1 on the disk.
	 */
	public FolderEntity findCollectionFolderByDiskId(String diskId)throws Exception;
	/**
	 * Looks up the folder of type 2, the disk's root.
	 */
	public FolderEntity findRootFolderByDiskId(String diskId)throws Exception;
	

	/**
	 * Returns a JSON array string whose only element is the disk's root folder with its subfolders
	 * nested under "children". The disk must have a type 2 folder.
	 */
	public String getFolderTreeSetByDiskId(String diskId, String[] folderIds)
			throws Exception;	
	
	/**
	 * 给一个文件对象id，更新它的文件夹及它的祖先文件夹的最后修改日期
	 * @param fileObjectId
	 * @param time
	 * @throws Exception
	 */
	void updateLastModifyDate(String fileObjectId, Date time) throws Exception;
	
	/**
	 * 列出给定folderId下面的文件夹
	 * @param folderId
	 * @return
	 * @throws Exception
	 */
	List<FolderEntity> listFoldersByFolderId(String folderId)throws Exception;
	
}
