package com.almevio.km.core.folder.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.core.folder.model.FolderEntity;

import java.util.Date;
import java.util.List;

/**
 * Folder data access. One implementation is active, chosen by spring.datasource.db-type: DM,
 * MSSQL, MYSQL, ORACLE or POSTGRESQL.
 */
public interface FolderDAO extends IDAO{
	
	List<FolderEntity> listFoldersByDiskId(String diskId)throws Exception;
	
	List<FolderEntity> listFoldersByFolderId(String folderId)throws Exception;

	/**
	 * 通过路径获取文件夹
	 * @param path
	 * @return
	 * @throws Exception
	 */
	List<FolderEntity> listFolderByPath(String path)throws Exception;
	
	/**
	 * The service passes every folder it changed in a move as one list here.
	 */
	void batchUpdate(List<FolderEntity> list)throws Exception;

	/**
	 * 查找 某类型的文件夹(个人目录，回收站，根目录) 
	 * @param folderType
	 * @param diskId
	 * @return
	 * @throws Exception
	 */
	FolderEntity findFolderByTypeAndDiskId(int folderType, String diskId)throws Exception;
	
	/**
	 * 查找最大 order
	 * @param folder
	 * @return
	 * @throws Exception
	 */
	int findMaxOrderByFolder(FolderEntity folder) throws Exception;

	/**
	 * 更新folderIds列表对应的文件夹的最后修改日期
	 * @param folderIds
	 * @param time
	 * @throws Exception
	 */
	void updateLastModifyDate(List<String> folderIds, Date time)
			throws Exception;
	
}
