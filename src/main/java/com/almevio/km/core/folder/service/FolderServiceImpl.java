/*
 * Folder business logic on top of the FolderDAO for the configured database, run inside Spring
 * transactions. Deleting, moving, renaming and pinning read folders through the DAO and hand the
 * files inside them to FileService; FileService and DiskService are fetched from the
 * ApplicationContext when needed rather than injected. A folder's path holds its ancestor ids
 * joined by "/". Moving therefore rewrites the paths of the whole subtree, and the tree builder
 * groups folders by path depth to produce nested JSON for a disk.
 */
package com.almevio.km.core.folder.service;

import com.almevio.km.common.exception.ResourceNotFoundException;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.dao.FolderDAO;
import com.almevio.km.core.folder.model.FolderEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件夹 Service 层 实现。
 * 
 */
@Service
@Transactional
public class FolderServiceImpl extends AbstractBaseService implements
		FolderService,ApplicationContextAware {

	/**
	 * Whichever FolderDAO bean exists, such as the implementation picked by the db-type property.
	 */
	@Autowired
	private FolderDAO dao;
	
	/**
	 * Set by Spring through setApplicationContext; the two service getters below depend on it.
	 */
	private ApplicationContext applicationContext;
	
	@Override
	public FolderDAO getDao() {
		return dao;
	}
	
	@Override
	public void delete(String pk) throws Exception {
		List<FileObject> fileObjects = getFileService().listFileObjectsByFolderId(pk);
		for (FileObject fileObj : fileObjects) {
			String fileObjId = fileObj.getId();
			if (fileObj.isFolder()) {
				delete(fileObjId);
			}
			else
				getFileService().delete(fileObjId);
		}
		super.delete(pk);
	}

	@Override
	public FolderEntity reNameFolder(String folderId, String name)
			throws Exception {
		try{
			FolderEntity folder = (FolderEntity)getDao().find(folderId);
			folder.setName(name);
			return (FolderEntity) getDao().update(folder);
		}catch (Exception e) {
			// When find yields null, setName throws NullPointerException, which becomes
			// ResourceNotFoundException; any other exception is rethrown unchanged.
			if(e instanceof NullPointerException){
				throw new ResourceNotFoundException("获取资源失败");
			}
			throw e;
		}
	}

	@Override
	public FolderEntity topFolder(String folderId) throws Exception {
		try{
			FolderEntity folder = this.find(folderId);
			// Pinning sets the order one above the DAO's current maximum, so a maximum of 5 gives
			// 6.
			int max = getDao().findMaxOrderByFolder(folder);
			folder.setOrderNo(max + 1);
			return this.update(folder);
		}catch(Exception e){
			if(e instanceof NullPointerException){
				throw new ResourceNotFoundException("获取资源失败");
			}
			throw e;
		}
	}

	@Override
	public FolderEntity removeTopFolder(String folderId) throws Exception {
		try{
			FolderEntity folder = this.find(folderId);
			// Order 0 undoes the max-plus-one order that topFolder assigns.
			folder.setOrderNo(0);
			return this.update(folder);
		}catch(Exception e){
			if(e instanceof NullPointerException){
				throw new ResourceNotFoundException("获取资源失败");
			}
			throw e;
		}
	}

	@Override
	public void moveFolder(String folderId, String destFolderId) throws Exception {
		List<FolderEntity> updateFolderList = new ArrayList<FolderEntity>();
		try {
			FolderEntity targetFolder = (FolderEntity) getDao().find(destFolderId); // 目标文件夹
			String targetFolderPath = null;
			// Type 2 is the root folder, as in findRootFolderByDiskId: children of the root store
			// only the root id as their path, while other folders store the parent path plus the
			// parent id.
			if (targetFolder.getType() != 2) // 非根目录
				targetFolderPath = targetFolder.getPath() + "/" + targetFolder.getId();
			else
				targetFolderPath = targetFolder.getId();
			
			FolderEntity srcFolder = (FolderEntity) getDao().find(folderId); // 源文件夹
			String srcFolderPath = srcFolder.getPath() + "/" + srcFolder.getId();  // 源文件夹原始路径
			
			// Example: moving S with path R/A into T with path R gives srcFolderPath R/A/S and
			// replaceFolderPath R/T/S.
			String replaceFolderPath = targetFolderPath + "/" + srcFolder.getId();
			// Each folder returned for the source's full path has that prefix replaced, so a child
			// path R/A/S becomes R/T/S.
			List<FolderEntity> list = getDao().listFolderByPath(srcFolderPath);
			
			Date modifyDate = new Date();
			
			// The destination id is also looked up as a disk; if a disk has that id, every moved
			// folder and its files take that disk id.
			Disk disk = getDiskService().find(destFolderId);
			if (disk != null) { // 移入到其它库
				for (FolderEntity folder : list) {
					String path = folder.getPath(); // 子文件夹原始路径
					String newPath = path.replace(srcFolderPath,
							replaceFolderPath);// 计算新路径
					folder.setPath(newPath); // 重新设置路径
					folder.setLastModifyDate(modifyDate); // 更新最后修改日期
					folder.setDiskId(disk.getId());
					Collection<FileEntity> fileList = getFileService().listFilesByFolderId(folder.getId());
					
					getFileService().moveFilesToFolder(fileList, folder,disk.getId()); // 移动文件
					
					updateFolderList.add(folder);
				}
			} 
			else
				for (FolderEntity folder : list) {
					String path = folder.getPath(); // 子文件夹原始路径
					String newPath = path.replace(srcFolderPath,
							replaceFolderPath);// 计算新路径
					folder.setPath(newPath); // 重新设置路径
					folder.setLastModifyDate(modifyDate); // 更新最后修改日期
					Collection<FileEntity> fileList = getFileService().listFilesByFolderId(folder.getId());
					
					getFileService().moveFilesToFolder(fileList, folder); // 移动文件
					
					updateFolderList.add(folder);
				}
			// The moved folder itself takes the target path and parent id, and its files move the
			// same way as those of its descendants.
			srcFolder.setPath(targetFolderPath);  // 设置新路径
			srcFolder.setFolderId(destFolderId);
			srcFolder.setLastModifyDate(modifyDate);
			if (disk != null) {
				srcFolder.setDiskId(disk.getId());
			}
			Collection<FileEntity> fileList = getFileService().listFilesByFolderId(srcFolder.getId());
			if (disk != null) {
				getFileService().moveFilesToFolder(fileList, srcFolder,disk.getId()); // 移动文件
			} else {
				getFileService().moveFilesToFolder(fileList, srcFolder); // 移动文件
			}
			updateFolderList.add(srcFolder);

			// All folder rows are written in one batch, after every file move has been requested,
			// inside the class-level transaction.
			getDao().batchUpdate(updateFolderList);  // 批量修改文件夹记录
		} catch (Exception e) {
			// A missing target or source folder reaches here as a NullPointerException from
			// dereferencing a null find result.
			if (e instanceof NullPointerException) {
				throw new ResourceNotFoundException("获取资源失败");
			}
			throw e;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<FolderEntity> listFoldersByDiskId(String diskId)
			throws Exception {
		return getDao().listFoldersByDiskId(diskId);
	}

	@Override
	@Transactional(readOnly = true)
	public FolderEntity findCollectionFolderByDiskId(String diskId)
			throws Exception {
		// Type 1 selects the disk's collection folder.
		return getDao().findFolderByTypeAndDiskId(1, diskId);
	}

	@Override
	@Transactional(readOnly = true)
	public FolderEntity findRootFolderByDiskId(String diskId) throws Exception {
		// Type 2 selects the root folder, the same type that moveFolder and the tree builder test
		// for.
		return getDao().findFolderByTypeAndDiskId(2, diskId);
	}
	
	/* (non-Javadoc)
	 * 设置不被移动的文件夹不可被点击的方法
	 * @see com.almevio.km.core.folder.service.FolderService#getFolderTreeSetByDiskId(java.lang.String, java.lang.String[])
	 */
	@Override
	@Transactional(readOnly = true)
	public String getFolderTreeSetByDiskId(String diskId, String[] assignFolderIds)
			throws Exception {
		// Builds a JSON tree for a disk. Folders are bucketed by path depth, then handled deepest
		// level first, so each child array is complete before its parent node is created.
		FolderEntity root = null ;
		// key -- 文件夹层次
		Map<Integer, List<FolderEntity>> hierarchicalMap = new HashMap<Integer, List<FolderEntity>>();
		int maxHierarchical = -1;
		// 所有文件夹
		List<FolderEntity> list = listFoldersByDiskId(diskId);
		// 去除无权限的父目录
		if(null!=assignFolderIds&&!(assignFolderIds.length==0)){
			// Folders whose own id is in assignFolderIds are removed from the list before the tree
			// is built.
			for(Iterator<FolderEntity> it = list.iterator(); it.hasNext();){
				FolderEntity fEntity = it.next();
				for (String fid:assignFolderIds){
					if (fid.equals(fEntity.getId())){
						it.remove();
						break;
					}
				}
			}
		}
		for (FolderEntity folderEntity : list) {
			if (folderEntity.getType() == 2) {// 根目录
				root = folderEntity;
				continue;
			}
			// Depth is the number of path segments: a child of root with path R has depth 1, and
			// its child with path R/A has depth 2.
			String[] paths = folderEntity.getPath().split("/");
			int length = paths.length;
			if (hierarchicalMap.containsKey(length)) {
				List<FolderEntity> folderList = hierarchicalMap.get(length);
				folderList.add(folderEntity);
			} else {
				List<FolderEntity> folderList = new ArrayList<FolderEntity>();
				folderList.add(folderEntity);
				hierarchicalMap.put(length, folderList);
			}
			if (length > maxHierarchical) {
				maxHierarchical = length;
			}
		}
		// 深度父亲节点 JSONArray
		/**
		 * [ { name:,id:, forbidden: false|true , children:[ { name:,id:
		 * ,forbidden: false|true,children:[] }, { name:,id: ,forbidden:
		 * false|true,children:[] } , ...... ] } ]
		 */
		Map<String, JSONArray> childMap = new HashMap<String, JSONArray>();
		// Each round handles the deepest remaining level and removes it. The counter also steps
		// through depths that have no folders, so a missing level is read as an empty list.
		while (!hierarchicalMap.isEmpty()) {
			// 去除的文件夹可能使某一层为空
			List<FolderEntity> folderList = hierarchicalMap.containsKey(maxHierarchical) ? hierarchicalMap.get(maxHierarchical) : new ArrayList<FolderEntity>();
			for (FolderEntity folderEntity : folderList) {
				String parentId = folderEntity.getFolderId();
				JSONArray array;
				if (childMap.containsKey(parentId)) {
					array = childMap.get(parentId);
				} else {
					array = new JSONArray();
				}
				JSONObject obj = new JSONObject();
				String folderId = folderEntity.getId();
				obj.put("name", folderEntity.getName());
				obj.put("id", folderId);
				boolean forbidden = false;
				if(null!=assignFolderIds&&assignFolderIds.length>0){
					for (String assignFolderId : assignFolderIds) {
						// A folder is forbidden when any assigned id occurs in its path string,
						// meaning it lies under an assigned folder, or when its own id is
						// assigned.
						if (folderEntity.getPath().indexOf(assignFolderId)>-1) {
							forbidden = true;
							break;
						}else if(folderId.equals(assignFolderId)){
							forbidden = true;
							break;
						}
					}
				}
				obj.put("forbidden", forbidden);
				// Children were filed under this id in an earlier, deeper round, so their array is
				// already complete.
				if (childMap.containsKey(folderId)) {
					obj.put("children", childMap.get(folderId));
				}
				array.put(obj);
				childMap.put(parentId, array);
			}
			hierarchicalMap.remove(maxHierarchical--);
		}
		// This needs a type-2 folder on the disk; without one, root is null here and a
		// NullPointerException follows.
		JSONArray array = childMap.get(root.getId());
		JSONObject rooObj = new JSONObject();
		rooObj.put("name", root.getName());
		rooObj.put("id", root.getId());
		rooObj.put("forbidden", false);
		if (array != null)
			rooObj.put("children", array);
		JSONArray result = new JSONArray();
		result.put(rooObj);
		return result.toString();
	}

	/**
	 * Collects the ancestor chain root first, recursing on the parent id until find returns null.
	 * For C under B under root R it returns R, B, C.
	 */
	private List<String> ListFolderIdsByFileObjectId(String fileObjectId) throws Exception {
		List<String> folderIds = new ArrayList<String>();
		FolderEntity folder = (FolderEntity)getDao().find(fileObjectId);
		if (folder != null) {
			folderIds.addAll(ListFolderIdsByFileObjectId(folder.getFolderId()));
			folderIds.add(folder.getId());
		}
		return folderIds;
	}
	
	@Override
	public void updateLastModifyDate(String fileObjectId, Date time) throws Exception {
		// If nothing is found for the id, the list is empty and the DAO update returns without
		// running SQL.
		List<String> folderIds = ListFolderIdsByFileObjectId(fileObjectId);
		getDao().updateLastModifyDate(folderIds, time);
	}
	
	@Override
	public List<FolderEntity> listFoldersByFolderId(String folderId) throws Exception {
		return getDao().listFoldersByFolderId(folderId);
	}

	/**
	 * Spring calls this because the class implements ApplicationContextAware.
	 */
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		this.applicationContext = appContext;
	}
	
	private FileService getFileService(){
		return applicationContext.getBean(FileService.class);
	}
	
	private DiskService getDiskService(){
		return applicationContext.getBean(DiskService.class);
	}
}
