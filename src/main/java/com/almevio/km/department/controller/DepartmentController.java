/*
 * Serves two endpoints under /api/kms: one returns the department list for the logged-in user's
 * domain, the other takes a browser folder upload and rebuilds its directory tree as folder
 * records before storing each file. The upload first scans all file paths to find the one with the
 * most slashes, creates a folder for each of its directories beneath folderId, and records each
 * new folder id in a map keyed by its relative path ending in "/". A second pass over the same
 * files creates any directories still missing from that map, writes each file to disk, saves a
 * file record, updates the folder's modify date and tries to add a knowledge index entry. Both
 * passes share the map, and the first must fill it before the second looks folders up.
 */
package com.almevio.km.department.controller;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.department.model.Department;
import com.almevio.km.department.service.DepartmentService;
import com.almevio.km.history.service.AttachmentHistoryService;
import com.almevio.km.knowledge.engine.KnowledgeMapEngine;
import com.almevio.km.user.model.KmsUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.multipart.support.MissingServletRequestPartException;

@RestController
@RequestMapping(path = "/api/kms")
public class DepartmentController extends AbstractBaseController {
	/**
	 * SimpleDateFormat is not thread-safe, so each request thread gets its own instance; the
	 * pattern yields a six-digit year-month directory name.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMM"));
	public static final String UPLOAD_PATH_PREFIX = PropertyUtil.getPath() + "/uploads/kms/";
	public static final String UPLOAD_HISTORY_PATH_PREFIX = PropertyUtil.getPath() + "/uploads/kms/historys/";
	@Autowired
	DepartmentService service;

	@Autowired
	FolderService folderService;
	@Autowired
	AttachmentHistoryService attachmentHistoryService;
	@Autowired
	FileService fileService;

	@GetMapping(path = "/departments", produces = "application/json;charset=UTF-8")
	public Resource listDepartments() throws Exception {
		// The user is checked before the service call, so anonymous requests never reach the
		// department lookup.
		KmsUser user = getUser();
		if (user == null) {
			throw new UnauthorizedException("无权访问，请先登录系统");
		}
		List<Department> list = this.service.listDepartmentsByDomainId(user.getDomainid());
		return success("ok", list);
	}

	@RequestMapping(value = "/kms/folder/upload", method = RequestMethod.POST)
	public Resource uploadFolder(@RequestParam(name = "folderId") String folderId,
			@RequestParam(name = "diskId") String diskId, @RequestParam("files") MultipartFile[] multipartFiles,
			@RequestParam(name = "filesPath") List<String> filesPath) throws MissingServletRequestPartException {

		// Only folderId and the file array are checked here; filesPath must still be index-aligned
		// with the files for the fallback below.
		if (StringUtils.isBlank(folderId) || multipartFiles.length <= 0) {
			throw new MissingServletRequestPartException("文件为空");
		}
		try {
			String copyFolderId = folderId;
			KmsUser user = getUser();
			String longgestName = "";
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < multipartFiles.length; i++) {
				CommonsMultipartFile multipartFile = (CommonsMultipartFile) multipartFiles[i];
				String fileAllName = multipartFile.getFileItem().getName();
				// Example: a filesPath entry "/docs/a.txt" becomes "docs/a.txt", because
				// substring(1) drops the leading slash.
				if (!fileAllName.contains("/")) {// 若file.getFileItem().getName()没有路径信息，则用filesPath
					fileAllName = filesPath.get(i).substring(1);
				}
				// Keeps the name with the most slashes; on a tie the later name wins.
				longgestName = getLongestName(longgestName, fileAllName);
			}
			// Reached only when the chosen name is itself empty.
			if (longgestName.equals("")) {
				throw new MissingServletRequestPartException("文件为空");
			}
			String[] longgestFolderNames = longgestName.split("/");
			String folderNameKey = "";
			// Every segment except the last, which is the file name, becomes a folder nested under
			// the previous one. For "a/b/c.txt", a is created under folderId and b under a,
			// leaving the map as {"a/": idA, "a/b/": idB}.
			for (int i = 0; i < longgestFolderNames.length; i++) {
				if (i != longgestFolderNames.length - 1) {
					FolderEntity folder = createFolder(diskId, copyFolderId, longgestFolderNames[i], user);
					// The key is built from the name the created record returns, and later lookups
					// must match it.
					folderNameKey = folderNameKey + folder.getName() + "/";
					copyFolderId = folder.getId();
					map.put(folderNameKey, copyFolderId);
				}
			}
			for (int i = 0; i < multipartFiles.length; i++) {
				CommonsMultipartFile multipartFile = (CommonsMultipartFile) multipartFiles[i];
				String fileAllName = multipartFile.getFileItem().getName();
				if (!fileAllName.contains("/")) {// 若file.getFileItem().getName()没有路径信息，则用filesPath
					fileAllName = filesPath.get(i).substring(1);
				}
				// Adds any directories of this file that the first pass did not create, so the
				// lookup two lines below can find its folder.
				createOtherFolder(fileAllName, diskId, map, user);
				// For "a/b/c.txt" this is "a/b/", the same form as the map keys.
				String theFolderName = getFolderStr(fileAllName);
				String theFolderId = map.get(theFolderName);
				FolderEntity folder = folderService.find(theFolderId);
				String id = UUID.randomUUID().toString();
				long size = multipartFile.getSize();
				// Removes every % from the stored name, and the extension below is taken from this
				// cleaned name.
				String originalFilename = multipartFile.getOriginalFilename().replaceAll("%", ""); // 上传资源文件非法字符%处理
				// With no dot in the name, lastIndexOf returns -1 and the whole name becomes the
				// extension.
				String extensions = originalFilename.substring(originalFilename.lastIndexOf(".") + 1);
				// On disk the file sits under the target folder's disk id, then the year-month,
				// and is named by a random UUID plus the extension, so equal original names do not
				// collide; url holds the same path relative to the uploads root.
				String path = folder.getDiskId() + "/" + DATE_FORMAT.get().format(new Date());
				String url = path + "/" + id + "." + extensions;
				String uploadPath = PropertyUtil.getPath() + "/uploads/kms/" + path;
				String uploadFile = FileUtil.inFolder(uploadPath, uploadPath + "/" + id + "." + extensions);
				File dir = new File(uploadPath);
				// The month directory is created on the first upload into it.
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File f = new File(uploadFile);
				f.createNewFile();
				multipartFile.transferTo(f);
				FileEntity file = new FileEntity();
				file.setId(id);
				file.setName(originalFilename);
				file.setType(extensions);
				file.setFolderId(theFolderId);
				file.setSize(size);
				file.setDiskId(diskId);
				file.setCreator(user.getName());
				file.setCreatorId(user.getId());
				file.setCreateDate(new Date());
				// A file's path is its folder's path followed by the folder id, so it lists the
				// ids of all its ancestor folders.
				file.setPath(folder.getPath() + "/" + theFolderId);
				file.setUrl(url);
				file.setDiskId(diskId);
				file.setOriginType(FileEntity.ORIGIN_TYPE_UPLOAD);
				file.setLastModifyDate(new Date());

				this.fileService.create(file);
				// The folder's modify date is set to the new file's create date, only after the
				// record is saved.
				folderService.updateLastModifyDate(file.getFolderId(), file.getCreateDate());

				try {
					// A name without a dot makes this substring throw, and the catch below
					// swallows that as well.
					String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
					KnowledgeMapEngine.addIndex(fileName, file.getUrl());

				} catch (Exception e) {
					// 索引失败不影响上传
				}
			}
		} catch (Exception e) {
			// Any failure, including one partway through the loop, becomes
			// HttpMessageNotWritableException; files saved earlier in the loop stay stored.
			e.printStackTrace();
			throw new HttpMessageNotWritableException("文件写入失败");
		}

		return success("ok", "上传成功");

	}

	/**
	 * Creates a type 0 folder record under folderId for the given user and returns the entity from
	 * create, so callers can read its id. Its path is the parent's id alone when the parent has
	 * type 2; otherwise it is the parent's path, "/", then the parent's id.
	 */
	private FolderEntity createFolder(String diskId, String folderId, String name, KmsUser user) throws Exception {
		FolderEntity folderEntity = new FolderEntity();
		folderEntity.setDiskId(diskId);
		folderEntity.setName(name);
		folderEntity.setLastModifyDate(new Date());
		folderEntity.setFolder(true);
		folderEntity.setType(0);
		folderEntity.setCreateDate(new Date());
		folderEntity.setCreatorId(user.getId());
		folderEntity.setCreator(user.getName());
		folderEntity.setFolderId(folderId);
		FolderEntity parentFolder = folderService.find(folderId);
		String path = null;
		if (parentFolder.getType() == 2) {
			path = parentFolder.getId();
		} else {
			path = parentFolder.getPath() + "/" + parentFolder.getId();
		}
		folderEntity.setPath(path);
		FolderEntity folderEn = (FolderEntity) this.folderService.create(folderEntity);
		return folderEn;
	}

	/**
	 * Compares names by slash count: "a/b.txt" (1) beats "c.txt" (0), and equal counts return
	 * otherName.
	 */
	private String getLongestName(String name, String otherName) {
		int countName = countFlagOfStr(name);
		int countOtherName = countFlagOfStr(otherName);
		if (countName > countOtherName) {
			return name;
		}
		return otherName;
	}

	private int countFlagOfStr(String str) {
		int num = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '/') {
				num++;
			}
		}
		return num;
	}

	/**
	 * Walks each directory segment of one file path and builds the key cumulatively ("a/", then
	 * "a/x/"). It reuses folders already in the map and creates a missing one under the folder
	 * stored for the key built so far. For example, with "a/" mapped and file "a/x/y.txt", x is
	 * created under idA and "a/x/" is added to the map, so later files in the same directory reuse
	 * it.
	 */
	private void createOtherFolder(String fileAllName, String diskId, Map<String, String> map, KmsUser user)
			throws Exception {
		String[] folders = fileAllName.split("/");
		String otherFolderId = "";
		String folderNameKey = "";
		String flagKey = "";
		for (int j = 0; j < folders.length; j++) {
			if (j != folders.length - 1) {
				flagKey = folderNameKey + folders[j] + "/";
				if (map.containsKey(flagKey)) {
					folderNameKey = folderNameKey + folders[j] + "/";
				} else {
					otherFolderId = map.get(folderNameKey);
					FolderEntity folder = createFolder(diskId, otherFolderId, folders[j], user);
					folderNameKey = folderNameKey + folders[j] + "/";
					otherFolderId = folder.getId();
					map.put(folderNameKey, otherFolderId);
				}
			}
		}
	}

	/**
	 * Returns everything up to and including the last slash, or "" when there is none.
	 */
	private String getFolderStr(String name) {
		String folderName = name.substring(0, name.lastIndexOf("/") + 1);
		return folderName;
	}

}
