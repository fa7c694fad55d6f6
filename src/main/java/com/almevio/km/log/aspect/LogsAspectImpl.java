/*
 * Writes an operation-log record when the intercepted file, folder or knowledge-map methods run.
 * Each advice takes resource ids from the call's arguments by position and passes them to
 * createLogs, which resolves the file object, current user, department and disk, then saves a Logs
 * entry; knowledge-map actions go through createKMapLogs instead. Resource type 1 marks files, 2
 * folders and 4 knowledge maps, and the operation codes follow the inline comments. Most advices
 * catch and print their own exceptions, so a logging failure does not reach the intercepted call.
 */
package com.almevio.km.log.aspect;

import com.fasterxml.jackson.core.type.TypeReference;
import com.almevio.km.common.utils.JsonUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.department.model.Department;
import com.almevio.km.department.service.DepartmentService;
import com.almevio.km.kmap.map.model.KnowledgeMap;
import com.almevio.km.kmap.map.service.KnowledgeMapService;
import com.almevio.km.log.model.Logs;
import com.almevio.km.log.service.LogsService;
import com.almevio.km.user.model.KmsUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LogsAspectImpl implements LogsAspect {

	@Autowired
	FileService fileService;
	@Autowired
	DepartmentService departmentService;
	@Autowired
	FolderService folderService;
	@Autowired
	DiskService diskService;
	@Autowired
	KnowledgeMapService knowledgeMapService;
	@Autowired
	LogsService logsService;

	/**
	 * Optional, so the bean is still created when no session or request can be injected; getUser
	 * tests only session for null.
	 */
	@Autowired(required = false)
	protected HttpSession session;
	@Autowired(required = false)
	protected HttpServletRequest request;

	/**
	 * When a session is injected, returns the user taken from the request; otherwise it returns a
	 * newly constructed KmsUser with whatever defaults that class gives.
	 */
	private KmsUser getUser() throws Exception {
		KmsUser user;
		if (session != null) {
			user = KmsUser.getKmsUser(request);
		} else {
			user = new KmsUser();
		}
		return user;
	}

	@After("execution(* com.almevio.km.core.file.service.FileService.create(..))")
	public void createUploadLogs(JoinPoint joinPoint) throws Exception {
		try {
			FileEntity fileEntity = (FileEntity) joinPoint.getArgs()[0];
			createLogs(fileEntity.getId(), 1, 5);// 上传
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@After("execution(* com.almevio.km.core.file.service.FileService.shareFileToStageIds(..))")
	public void createShareLogs(JoinPoint joinPoint) throws Exception {
		try {
			String fileId = (String) joinPoint.getArgs()[0];
			createLogs(fileId, 1, 4);// 分享
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@After("execution(* com.almevio.km.core.file.service.FileService.download(..))")
	public void createDownloadLogs(JoinPoint joinPoint) throws Exception {
		try {
			// download receives either a FileEntity or a File; any other argument type fails the
			// File cast, which is caught and printed.
			Object object = joinPoint.getArgs()[0];
			if (object instanceof FileEntity) {
				FileEntity fileEntity = (FileEntity) object;
				createLogs(fileEntity.getId(), 1, 1);// 下载
			} else {
				File file = (File) object;
				String name = file.getName();
				// The id is the file name up to the last "With", so "abc123WithCopy.pdf" gives
				// "abc123". A name without "With" makes lastIndexOf return -1 and substring throw,
				// and nothing is logged.
				String fileId = name.substring(0, name.lastIndexOf("With"));
				createLogs(fileId, 1, 1);// 下载
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@After("execution(* com.almevio.km.core.file.service.FileService.downloads(..))")
	public void createMultiDownloadLogs(JoinPoint joinPoint) throws Exception {
		try {
			// Argument 0 holds folder ids and argument 1 holds file ids. Folders are logged before
			// files, and null or empty arrays are skipped.
			String[] folderIds = (String[]) joinPoint.getArgs()[0];
			String[] fileIds = (String[]) joinPoint.getArgs()[1];
			if (folderIds != null && folderIds.length > 0) {
				for (String folderId : folderIds) {
					createLogs(folderId, 2, 1);// 下载
				}
			}
			if (fileIds != null && fileIds.length > 0) {
				for (String fileId : fileIds) {
					createLogs(fileId, 1, 1);// 下载
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@After("execution(* com.almevio.km.core.file.service.FileService.previewFileByFileId(..))")
	public void createPreviewLogs(JoinPoint joinPoint) throws Exception {
		try {
			String fileId = (String) joinPoint.getArgs()[0];
			createLogs(fileId, 1, 2);// 预览
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@After("execution(* com.almevio.km.core.file.service.FileService.shareFileToPerson(..))")
	public void createShareFileToPerson(JoinPoint joinPoint) throws Exception {
		try {
			String fileId = (String) joinPoint.getArgs()[0];
			createLogs(fileId, 1, 4);// 分享
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@After("execution(* com.almevio.km.core.file.service.FileService.collectFileToUserKm(..))")
	public void createCollectLogs(JoinPoint joinPoint) throws Exception {
		try {
			String fileId = (String) joinPoint.getArgs()[0];
			createLogs(fileId, 1, 8);// 收藏
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@After("execution(* com.almevio.km.core.file.service.FileService.collectFileToFolder(..))")
	public void createCollectToFolderLogs(JoinPoint joinPoint) throws Exception {
		try {
			String fileId = (String) joinPoint.getArgs()[0];
			createLogs(fileId, 1, 8);// 收藏
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * There is no try block here, so a wrong argument type reaches the caller of moveFile.
	 * Failures inside createLogs are still swallowed there.
	 */
	@After("execution(* com.almevio.km.core.file.controller.FileController.moveFile(..))")
	public void createFileMoveLogs(JoinPoint joinPoint) throws Exception {

		String fileId = (String) joinPoint.getArgs()[1];
		createLogs(fileId, 1, 10);// 移动

	}

	@After("execution(* com.almevio.km.core.folder.controller.FolderController.moveFolder(..))")
	public void createFolderMoveLogs(JoinPoint joinPoint) throws Exception {

		String folderId = (String) joinPoint.getArgs()[1];
		createLogs(folderId, 2, 10);// 移动

	}

	/**
	 * The third argument is a JSON array such as [{"isFolder":"true","fileObjectId":"f1"}], which
	 * logs f1 as a folder move. Any isFolder value other than "true" counts as a file; a missing
	 * isFolder makes equals throw, and that exception reaches the controller's caller.
	 */
	@After("execution(* com.almevio.km.core.file.controller.FileController.moveFileObjects(..))")
	public void createFileObjectsMoveLogs(JoinPoint joinPoint) throws Exception {

		String json = (String) joinPoint.getArgs()[2];
		List<String> fileIds = new ArrayList<String>();
		List<String> folderIds = new ArrayList<String>();
		List<Map<String, String>> fileObjects = JsonUtil.json2List(json, new TypeReference<List<Map<String, String>>>() {
		});
		for (Map<String, String> map : fileObjects) {
			String isFolder = map.get("isFolder");
			String fileObjectId = map.get("fileObjectId");
			if (isFolder.equals("true")) {
				folderIds.add(fileObjectId);
			} else {
				fileIds.add(fileObjectId);
			}
		}

		// Files are logged before folders, the reverse of the order in createMultiDownloadLogs.
		for (String fileId : fileIds) {
			createLogs(fileId, 1, 10);// 移动
		}

		for (String folderId : folderIds) {
			createLogs(folderId, 2, 10);// 移动
		}
	}

	@Before("execution(* com.almevio.km.core.file.controller.FileController.deleteFile(..))")
	public void createFileDeleteLogs(JoinPoint joinPoint) throws Exception {
		try {
			String fileId = (String) joinPoint.getArgs()[1];
			createLogs(fileId, 1, 6);// 删除
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Before("execution(* com.almevio.km.core.folder.controller.FolderController.delete(..))")
	public void createFolderDeleteLogs(JoinPoint joinPoint) throws Exception {
		try {
			String folderId = (String) joinPoint.getArgs()[1];
			createLogs(folderId, 2, 6);// 删除
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Before("execution(* com.almevio.km.core.file.controller.FileController.deleteFileObjects(..))")
	public void createFileObjectsDeleteLogs(JoinPoint joinPoint) throws Exception {

		String json = (String) joinPoint.getArgs()[1];
		List<String> fileIds = new ArrayList<String>();
		List<String> folderIds = new ArrayList<String>();
		List<Map<String, String>> fileObjects = JsonUtil.json2List(json, new TypeReference<List<Map<String, String>>>() {
		});
		for (Map<String, String> map : fileObjects) {
			String isFolder = map.get("isFolder");
			String fileObjectId = map.get("fileObjectId");
			if (isFolder.equals("true")) {
				folderIds.add(fileObjectId);
			} else {
				fileIds.add(fileObjectId);
			}
		}

		for (String fileId : fileIds) {
			createLogs(fileId, 1, 6);// 删除
		}

		for (String folderId : folderIds) {
			createLogs(folderId, 2, 6);// 删除
		}
	}

	@After("execution(* com.almevio.km.kmap.map.service.KnowledgeMapService.submit(..))")
	public void createKMapReleaseLogs(JoinPoint joinPoint) throws Exception {
		try {
			KnowledgeMap knowledgeMap = (KnowledgeMap) joinPoint.getArgs()[0];
			String status = (String) joinPoint.getArgs()[2];
			// Only a submit whose third argument is "release" is logged. Comparing from the
			// constant's side means a null status simply skips logging.
			if ("release".equals(status)) {
				createKMapLogs(knowledgeMap, 9);// 发布
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Before("execution(* com.almevio.km.kmap.map.service.KnowledgeMapService.delete(..))")
	public void createKMapDeleteLogs(JoinPoint joinPoint) throws Exception {
		try {
			String kMapId = (String) joinPoint.getArgs()[0];
			KnowledgeMap knowledgeMap = knowledgeMapService.find(kMapId);
			createKMapLogs(knowledgeMap, 6);// 删除
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every caller passes resourceType 1 for files or 2 for folders. A null result from
	 * findByFileObjectId makes getDiskId throw, so that record is skipped. All exceptions are
	 * printed here and never reach the advice.
	 */
	private void createLogs(String resourceId, int resourceType, int operationType) {
		try {
			FileObject fileObject = fileService.findByFileObjectId(resourceId);
			String diskId = fileObject.getDiskId();
			KmsUser user = getUser();
			Department department = departmentService.find(user.getDefaultDepartment());
			Logs logs = new Logs();
			logs.setDeptName(department.getName());
			logs.setResourceId(fileObject.getId());
			logs.setResourceName(fileObject.getName());
			logs.setCreator(user.getName());
			logs.setCreatorId(user.getId());
			logs.setDeptId(user.getDefaultDepartment());
			logs.setOperationType(operationType);
			logs.setResourceType(resourceType);
			logs.setCreateDate(new Date());
			// Region stays 0 when the disk is missing or its type is not 8, 2, 1 or 4. For
			// example, disk type 2 gives region 3.
			int region = 0;
			Disk disk = diskService.find(diskId);
			if (disk != null) {
				// map the disk type to the log region
				int diskType = disk.getType();
				if (diskType == 8) {
					region = 1;
				} else if (diskType == 2) {
					region = 3;
				} else if (diskType == 1) {
					region = 2;
				} else if (diskType == 4) {
					region = 4;
				}
			}
			logs.setRegion(region);
			logsService.create(logs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Knowledge-map records always use resource type 4 and region 4 and need no disk lookup. A
	 * null map makes getId throw; the exception is printed and nothing is logged.
	 */
	private void createKMapLogs(KnowledgeMap knowledgeMap, int operationType) {
		try {
			KmsUser user = getUser();
			Department department = departmentService.find(user.getDefaultDepartment());
			Logs logs = new Logs();
			logs.setDeptName(department.getName());
			logs.setResourceId(knowledgeMap.getId());
			logs.setResourceName(knowledgeMap.getTitle());
			logs.setCreator(user.getName());
			logs.setCreatorId(user.getId());
			logs.setDeptId(user.getDefaultDepartment());
			logs.setOperationType(operationType);
			logs.setResourceType(4);
			logs.setCreateDate(new Date());
			logs.setRegion(4);
			logsService.create(logs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
