/*
 * Spring service that manages file records on disks and folders and the stored bytes behind them
 * under PropertyUtil.getPath() + "/uploads/kms/" + url. Record changes go through the base service
 * and FileDAO. Creating, updating and deleting also keeps the search index and subscription
 * notices in step. Collecting and sharing make copy records that reuse the source's url, and
 * counters (views, downloads, collects, shares) are saved on the source. Collaborating services
 * are looked up from the ApplicationContext at call time, so every such call needs
 * setApplicationContext to have run first. Downloads, zip exports, new blank documents and
 * category suggestions all read or write the same upload tree.
 */
package com.almevio.km.core.file.service;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.util.FileEncryptAndDecrypt;

import com.almevio.conf.DepartmentAPI;
import com.almevio.km.category.model.Category;
import com.almevio.km.category.service.CategoryService;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.exception.ResourceNotFoundException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.common.utils.JsonUtil;
import com.almevio.km.common.utils.SortUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.common.utils.TextUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.dao.FileDAO;
import com.almevio.km.core.file.model.ContributionFileCount;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.model.ShareRecord;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.knowledge.engine.KnowledgeMapEngine;
import com.almevio.km.macro.runner.KmsRunner;
import com.almevio.km.permission.privilege.model.PrivilegeInfo;
import com.almevio.km.permission.privilege.service.PrivilegeService;
import com.almevio.km.search.engine.SearchEngine;
import com.almevio.km.sub.notice.service.SubscriptionNoticeService;
import com.almevio.km.tkm.stage.model.Stage;
import com.almevio.km.tkm.stage.service.StageService;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.tkm.team.service.TeamService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.watermark.WatermarkConfig;
import com.almevio.km.watermark.service.WatermarkService;
import com.almevio.login.model.User;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings("unchecked")
@Service
@Transactional
public class FileServiceImpl extends AbstractBaseService
		implements FileService, ApplicationContextAware {
	/**
	 * Month segment "yyyyMM" placed between the disk id and the file id in urls built by
	 * createArchiveFile, giving diskId/yyyyMM/id.ext.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMM");
	/**
	 * 14-digit timestamp that renameFileNameByRepeatFile inserts before the extension of a
	 * clashing name.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Used only by shareFileToPerson to turn each receiver id into a user with an id and a name.
	 */
	@Autowired
	private DepartmentAPI userApi;
	@Autowired
	private FileDAO dao;

	/**
	 * Hands FileDAO to the base service so that its create, update, delete and find all act on
	 * this DAO.
	 */
	@Override
	public FileDAO getDao() {
		return dao;
	}
	/**
	 * Persists first so the entity has its id, then indexes it with its disk and creates team
	 * subscription notices keyed by that id and disk id. Indexing and notices both rely on a row
	 * that already exists, so this order matters. onlyCreate and onlyCreateAndAddTask skip some or
	 * all of these steps.
	 */
	@Override
	public IEntity create(IEntity entity) throws Exception {
		FileEntity iEntity = (FileEntity) super.create(entity);
		Disk disk = applicationContext.getBean(DiskService.class).find(iEntity.getDiskId());
		applicationContext.getBean(SearchEngine.class).addIndex(iEntity, disk);
		applicationContext.getBean(SubscriptionNoticeService.class).createByTeam(iEntity.getId(),
				iEntity.getDiskId());
		return iEntity;
	}

	/**
	 * The index is refreshed only when categorysJson is set and not blank. A plain field change
	 * with no categories leaves the index as it was, which is why reNameFile updates the index
	 * itself.
	 */
	@Override
	public IEntity update(IEntity entity) throws Exception {
		FileEntity fileEntity = super.update(entity);
		if (fileEntity.getCategorysJson() != null && !StringUtil.isBlank(fileEntity.getCategorysJson().toString())) {
			Disk disk = applicationContext.getBean(DiskService.class).find(fileEntity.getDiskId());
			applicationContext.getBean(SearchEngine.class).updateIndex(fileEntity, disk);
		}
		return fileEntity;
	}

	/**
	 * The record is loaded before removal because its origin type, url and disk are still needed
	 * afterwards. Only an uploaded original deletes its stored file. Copies made by CopyFile share
	 * the original's url, so deleting a copy keeps the bytes. The index entry is removed only when
	 * the disk still resolves.
	 */
	@Override
	public void delete(String pk) throws Exception {
		FileEntity file = (FileEntity) this.getDao().find(pk);
		super.delete(pk);
		if (file.getOriginType() == FileEntity.ORIGIN_TYPE_UPLOAD) {
			FileUtil.delFile(file);
		}
		Disk disk = applicationContext.getBean(DiskService.class).find(file.getDiskId());
		if (disk != null) {
			applicationContext.getBean(SearchEngine.class).deleteIndex(file, disk);
		}
	}

	@Override
	public List<FileEntity> listFilesByFolderId(String folderId) throws Exception {
		return dao.listFilesByFolderId(folderId);
	}

	/**
	 * update() reindexes only when categories are set, so updateIndex is called again here to make
	 * sure the new name reaches the index. A file that has categories is therefore reindexed
	 * twice.
	 */
	@Override
	public FileEntity reNameFile(String fileId, String name) throws Exception {
		FileEntity file = (FileEntity) this.getDao().find(fileId);
		file.setName(name);
		update(file);
		Disk disk = applicationContext.getBean(DiskService.class).find(file.getDiskId());
		applicationContext.getBean(SearchEngine.class).updateIndex(file, disk);
		return file;
	}

	/**
	 * Looks for a copy of fileId only in the root folder of the disk owned by userId.
	 */
	@Override
	public boolean isFileCollectedByUser(String fileId, String userId) throws Exception {
		boolean flag = false;
		Disk disk = applicationContext.getBean(DiskService.class).findDiskByOwnerId(userId);
		FolderEntity folder = applicationContext.getBean(FolderService.class).findRootFolderByDiskId(disk.getId());
		flag = this.getDao().isSharedFileExistInFolder(fileId, folder.getId());
		return flag;
	}

	/**
	 * Resolves the collection folder of the user's own disk and delegates to collectFileToFolder.
	 * A NullPointerException, for example from a disk or folder that was not found, is turned into
	 * ResourceNotFoundException, and any other exception is rethrown unchanged.
	 */
	@Override
	public void collectFileToUserKm(String fileId, String userId) throws Exception {
		try {
			Disk disk = applicationContext.getBean(DiskService.class).findDiskByOwnerId(userId);
			FolderEntity folder = applicationContext.getBean(FolderService.class).findCollectionFolderByDiskId(disk.getId());
			this.collectFileToFolder(fileId, folder.getId());
		} catch (Exception e) {
			if (e instanceof NullPointerException) {
				throw new ResourceNotFoundException("获取资源失败");
			} else {
				throw e;
			}
		}
	}

	/**
	 * Bumps collects and lastCollectDate on the source through super.update, so the index is not
	 * touched. It then adds a copy record in the target folder. The copy is saved with
	 * super.create, so unlike create() it is neither indexed nor announced. Path example: a folder
	 * with path "/a" and id "b" gives the copy the path "/a/b".
	 */
	@Override
	public void collectFileToFolder(String fileId, String folderId) throws Exception {
		try {
			FileEntity file = (FileEntity) this.getDao().find(fileId);
			long collects = file.getCollects();
			file.setCollects(collects + 1);
			file.setLastCollectDate(new Date());
			super.update(file);
			FolderEntity folder = applicationContext.getBean(FolderService.class).find(folderId);
			FileEntity copyFile = new FileEntity();
			CopyFile(file, copyFile);
			copyFile.setFolderId(folder.getId());
			copyFile.setDiskId(folder.getDiskId());
			copyFile.setPath(folder.getPath() + "/" + folder.getId());
			super.create(copyFile);
			applicationContext.getBean(FolderService.class).updateLastModifyDate(folder.getId(), new Date());
		} catch (Exception e) {
			if (e instanceof NullPointerException) {
				throw new ResourceNotFoundException("获取资源失败");
			} else {
				throw e;
			}
		}

	}

	/***
	 * 将文件分享给分享小组
	 */
	@Override
	public void shareFileToStageIds(String fileId, String[] stageIds) throws Exception {
		try {
			FileEntity file = (FileEntity) this.getDao().find(fileId);
			long shares = file.getShares();
			file.setShares(shares + stageIds.length);
			file.setLastShareDate(new Date());
			super.update(file);
			for (String stageId : stageIds) {
				Stage stage = applicationContext.getBean(StageService.class).find(stageId);
				String folderId = stage.getFolderId();
				String teamId = stage.getTeamId();
				// The copy's disk is the disk owned by the stage's team, and its folder is the
				// stage's folder.
				Disk disk = applicationContext.getBean(DiskService.class).findDiskByOwnerId(teamId);
				boolean flag = this.getDao().isSharedFileExistInFolder(fileId, folderId);
				if (flag) {
					String error = new String("该文件已经被分享至" + stage.getName() + "阶段");
					throw new InvalidRequestException(error);
				} else {
					FileEntity copyFile = new FileEntity();
					FolderEntity folder = applicationContext.getBean(FolderService.class).find(folderId);
					CopyFile(file, copyFile);
					copyFile.setFolderId(folderId);
					copyFile.setDiskId(disk.getId());
					copyFile.setPath(folder.getPath() + "/" + folder.getId());
					create(copyFile);
				}
			}
		} catch (Exception e) {
			if (e instanceof NullPointerException) {
				throw new ResourceNotFoundException("资源获取失败");
			} else {
				throw e;
			}
		}

	}

	/**
	 * 单文件下载
	 */
	@Override
	public void download(FileEntity fileEntity, OutputStream stream) throws Exception {
		// Counters are set on the passed entity but saved only after streaming ends. If reading or
		// writing fails, the exception is rethrown and the download is not counted.
		List<FileEntity> updateList = new ArrayList<FileEntity>();
		fileEntity.setDownloads(fileEntity.getDownloads() + 1);
		fileEntity.setLastDownloadDate(new Date());
		String path = PropertyUtil.getPath();
		path += "/uploads/kms/" + fileEntity.getUrl();
		File file = new File(path);
		byte[] buffer = new byte[1024];
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			// When isEncrypt reports the path, the bytes are read from the file returned by
			// FileEncryptAndDecrypt.encrypt(path) rather than the stored path.
			if (FileEncryptAndDecrypt.isEncrypt(path)) {
				file = new File(FileEncryptAndDecrypt.encrypt(path));
			}
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			// Copies in 1024-byte chunks until read returns -1. The output stream is left open for
			// the caller.
			int i = bis.read(buffer);
			while (i > 0) {
				stream.write(buffer, 0, i);
				i = bis.read(buffer);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateList.add(fileEntity);
		this.getDao().batchUpdate(updateList);
	}

	/**
	 * Same streaming as the entity variant, but for an arbitrary file, with no counters and
	 * nothing saved.
	 */
	@Override
	public void download(File file, OutputStream stream) throws Exception {


		byte[] buffer = new byte[1024];
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			if (FileEncryptAndDecrypt.isEncrypt(file.getAbsolutePath())) {
				file = new File(FileEncryptAndDecrypt.encrypt(file.getAbsolutePath()));
			}
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			int i = bis.read(buffer);
			while (i > 0) {
				stream.write(buffer, 0, i);
				i = bis.read(buffer);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * All entries are written into one zip wrapped around the caller's stream. Closing the
	 * ZipOutputStream in finally also closes that underlying stream.
	 */
	@Override
	public void downloads(String[] folderIds, String[] fileIds, OutputStream outputStream) throws Exception {
		ZipOutputStream out = new ZipOutputStream(outputStream);
		try {
			this.writeFolderAndFileZip(folderIds, fileIds, out, "");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			out.closeEntry();
			out.flush();
			out.close();

		}

	}

	/**
	 * Recursive walk that builds entry names from a folder-name prefix. Each folder's name plus
	 * File.separator is appended, each subfolder is recursed into with that prefix, and then the
	 * folder's own files are written. Example with "/": folder "Docs" holding "a.txt" and
	 * subfolder "Img" holding "x.png" yields "Docs/Img/x.png" and "Docs/a.txt".
	 */
	private void writeFolderAndFileZip(String[] folderIds, String[] fileIds, ZipOutputStream outputStream,
			String folderNamePath) throws Exception {
		List<FileEntity> updateList = new ArrayList<FileEntity>();
		String folderNamePathTemp = folderNamePath;
		if (folderIds != null && folderIds != null && folderIds.length > 0) {
			for (int i = 0; i < folderIds.length; i++) {
				String folderId = folderIds[i];
				FolderEntity folder = applicationContext.getBean(FolderService.class).find(folderId);
				folderNamePathTemp = folderNamePathTemp + folder.getName() + File.separator;
				List<FolderEntity> folders = applicationContext.getBean(FolderService.class)
						.listFoldersByFolderId(folderId);
				if (folders.size() > 0) {
					for (FolderEntity folderEntity : folders) {
						String[] folderIds2 = { folderEntity.getId() };
						this.writeFolderAndFileZip(folderIds2, null, outputStream, folderNamePathTemp);
					}
				}
				// Files found through folders are zipped but their download counters are not
				// changed.
				updateList = new ArrayList<FileEntity>();
				updateList.addAll(this.listFilesByFolderId(folderId));
				this.writeZip(outputStream, updateList, folderNamePathTemp);
				// The prefix is reset to "" so the next folder in the array starts at the zip root
				// rather than under the previous folder's name.
				folderNamePathTemp = "";
			}
		}

		// Loose file ids go at the zip root. Ids that do not resolve are skipped, and only these
		// files get downloads plus one and a new lastDownloadDate.
		if (fileIds != null) {
			updateList = new ArrayList<FileEntity>();
			folderNamePathTemp = "";
			for (int i = 0; i < fileIds.length; i++) {
				String fileId = fileIds[i];
				FileEntity file = this.find(fileId);
				if (file != null) {
					file.setDownloads(file.getDownloads() + 1);
					file.setLastDownloadDate(new Date());
					updateList.add(file);
				}
			}
			this.writeZip(outputStream, updateList, folderNamePathTemp);
		}
		// batchUpdate receives whichever list was built last: the loose files when fileIds is
		// given, otherwise the last folder's unchanged files.
		this.getDao().batchUpdate(updateList);
	}

	/**
	 * A record whose stored file is missing, or cannot be opened, is skipped with no entry. Each
	 * entry is named prefix + record name, so two records with the same name under the same prefix
	 * make putNextEntry throw a ZipException for the duplicate entry.
	 */
	private void writeZip(ZipOutputStream outputStream, List<FileEntity> updateList, String folderNamePath)
			throws Exception {
		String realPath = PropertyUtil.getPath() + "/uploads/kms/";
		byte buffer[] = new byte[1024];
		ZipOutputStream out = outputStream;
		for (FileEntity fileEntity : updateList) {
			String physicsPath = realPath + fileEntity.getUrl();
			File file = new File(physicsPath);
			if (FileEncryptAndDecrypt.isEncrypt(physicsPath)) {
				file = new File(FileEncryptAndDecrypt.encrypt(physicsPath));
			}
			if (!file.exists()) {
				continue;
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			out.putNextEntry(new ZipEntry(folderNamePath + fileEntity.getName()));
			int len;
			while ((len = fis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			fis.close();
			out.flush();
		}
	}

	@Override
	public FileObject findByFileObjectId(String resourceId) throws Exception {
		return this.getDao().findByFileObjectId(resourceId);
	}

	/**
	 * Builds a two-level JSON tree of the user's teams, each with "leaf" false, and their stages,
	 * each with "leaf" true. A team gets a "children" array only when it has at least one stage,
	 * for example [{"name":..,"id":..,"leaf":false,"children":[{"id":..,"name":..,"leaf":true}]}].
	 */
	@SuppressWarnings("rawtypes")
	@Override
	@Transactional(readOnly = true)
	public String getTeamStageTreeByUserId(String userId) throws Exception {
		List<Team> teamList = applicationContext.getBean(TeamService.class).listMyTeams(userId);
		JSONArray array = new JSONArray();
		for (Team team : teamList) {
			JSONObject teamObj = new JSONObject();
			teamObj.put("name", team.getName());
			teamObj.put("id", team.getId());
			teamObj.put("leaf", false);
			List<Stage> stages = applicationContext.getBean(StageService.class).listStagesByTeamId(team.getId());
			JSONArray stageArray = new JSONArray();
			for (Stage stage : stages) {
				JSONObject stageObj = new JSONObject();
				stageObj.put("id", stage.getId());
				stageObj.put("name", stage.getName());
				stageObj.put("leaf", true);
				stageArray.add(stageObj);
			}
			if (!stageArray.isEmpty()) {
				teamObj.put("children", stageArray);
			}
			array.add(teamObj);
		}
		return array.toString();
	}

	/**
	 * Counts the view before resolving the preview resource, so a view is recorded even if
	 * building the preview fails.
	 */
	@Override
	public String previewFileByFileId(String fileId) throws Exception {
		FileEntity file = this.updateFileViewsAndLastViewDate(fileId);
		FileUtil.Resource pdfResource = FileUtil.getPreviewFile(file);
		String result = JsonUtil.bean2Json(pdfResource);
		return result;
	}

	/**
	 * Adds a watermark only for a PDF-type file whose preview is not "default.pdf" and only when
	 * the config has both preview and status on. The url is then rewritten to the text after the
	 * first "kms" in the generated path, with backslashes turned into slashes. Example:
	 * ".../uploads/kms/wm/x.pdf" becomes "/wm/x.pdf".
	 */
	@Override
	public String mobilePreviewFileByFileId(String fileId, String viewer, KmsRunner runner) throws Exception {
		FileEntity file = this.updateFileViewsAndLastViewDate(fileId);
		FileUtil.Resource pdfResource = FileUtil.getPreviewFile(file);
		String fileType = file.getType().toLowerCase();
		if (FileUtil.isPdfFile(fileType) && !pdfResource.getPdfFileUrl().equals("default.pdf")) {
			WatermarkConfig watermarkConfig = applicationContext.getBean(WatermarkService.class).getWatermarkConfig();
			if (watermarkConfig.isPreview() && watermarkConfig.isStatus()) {
				String watermarkContent = applicationContext.getBean(WatermarkService.class)
						.getWatermarkContent(file.getCreator(), viewer, runner, "");
				File watermarkPdfFile = applicationContext.getBean(WatermarkService.class)
						.generatedWatermarkPdf(file, watermarkContent);
				String watermarkPdfFilePath = watermarkPdfFile.getPath();
				pdfResource.setPdfFileUrl(watermarkPdfFilePath
						.substring(watermarkPdfFilePath.indexOf("kms") + 3).replaceAll("\\\\", "/"));
			}
		}

		String result = JsonUtil.bean2Json(pdfResource);
		return result;
	}

	/**
	 * 更新文件的浏览次数和最后浏览时间
	 *
	 * @param fileId
	 * @return
	 * @throws Exception
	 */
	private FileEntity updateFileViewsAndLastViewDate(String fileId) throws Exception {
		FileEntity file = (FileEntity) this.getDao().find(fileId);
		long views = file.getViews();
		file.setViews(views + 1);
		file.setLastViewDate(new Date());
		super.update(file);
		return file;
	}

	/***
	 * 按上传时间排序
	 */

	@Override
	@Transactional(readOnly = true)
	public DataPackage<FileEntity> queryFilesOrderByCreateDate(int linesPerPage, int pageNo) throws Exception {
		// Newest uploads first. The share- and view-date variants below differ only in the column
		// they sort by, descending.
		String orderByField = "CREATE_DATE";
		String orderMode = "DESC";
		return this.getDao().queryFiles("", orderByField, orderMode, linesPerPage, pageNo);
	}

	/***
	 * 按分享时间排序
	 */
	@Override
	@Transactional(readOnly = true)
	public DataPackage<FileEntity> queryFilesOrderByShareDate(int linesPerPage, int pageNo) throws Exception {
		String orderByField = "LAST_SHARE_DATE";
		String orderMode = "DESC";
		return this.getDao().queryFiles("", orderByField, orderMode, linesPerPage, pageNo);
	}

	/***
	 * 按浏览时间排序
	 */
	@Override
	@Transactional(readOnly = true)
	public DataPackage<FileEntity> queryFilesOrderByViewDate(int linesPerPage, int pageNo) throws Exception {
		String orderByField = "LAST_VIEW_DATE";
		String orderMode = "DESC";
		return this.getDao().queryFiles("", orderByField, orderMode, linesPerPage, pageNo);
	}

	/**
	 * 按创建时间排序
	 *
	 * @param diskTypes
	 * @param userId
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	@Override
	public DataPackage<FileEntity> queryFilesOrderByCreateDateAndDiskTypes(int[] diskTypes, String userId,
			int linesPerPage, int pageNo) throws Exception {
		// Same ordering as above, but filtered by disk types and user through
		// queryFilesOByDiskTypes.
		String orderByField = "CREATE_DATE";
		String orderMode = "DESC";
		return this.getDao().queryFilesOByDiskTypes(diskTypes, userId, orderByField, orderMode, linesPerPage, pageNo);
	}

	/**
	 * 按最近编辑时间排序
	 *
	 * @param diskTypes
	 * @param userId
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	@Override
	public DataPackage<FileEntity> queryFilesOrderByRecentEditDateAndDiskTypes(int[] diskTypes, String userId,
			int linesPerPage, int pageNo) throws Exception {
		// Uses a DAO query of its own for last-edit ordering rather than queryFilesOByDiskTypes
		// with a sort column.
		String orderByField = "LAST_EDIT_DATE";
		String orderMode = "DESC";
		return this.getDao().queryFilesLastEditNotNull(diskTypes, userId, orderByField, orderMode, linesPerPage, pageNo);
	}

	/**
	 * 按最近预览时间排序
	 *
	 * @param diskTypes
	 * @param userId
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	@Override
	public DataPackage<FileEntity> queryFilesOrderByRecentPreviewDateAndDiskTypes(int[] diskTypes, String userId,
			int linesPerPage, int pageNo) throws Exception {
		// No sort column or mode is passed, so the preview-based ordering is decided entirely by
		// the DAO query.
		return this.getDao().queryFilesLastPreview(diskTypes, userId, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<FileEntity> queryFilesOrderByShareDateAndDiskTypes(int[] diskTypes, int linesPerPage, int pageNo)
			throws Exception {
		String orderByField = "LAST_SHARE_DATE";
		String orderMode = "DESC";
		/* 不按用户过滤，userId 传 null */
		return this.getDao().queryFilesOByDiskTypes(diskTypes, null, orderByField, orderMode, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<FileEntity> queryFilesOrderByViewDateAndDiskTypes(int[] diskTypes, int linesPerPage, int pageNo)
			throws Exception {
		String orderByField = "LAST_VIEW_DATE";
		String orderMode = "DESC";
		/* 不按用户过滤，userId 传 null */
		return this.getDao().queryFilesOByDiskTypes(diskTypes, null, orderByField, orderMode, linesPerPage, pageNo);
	}

	@Override
	public DataPackage<FileEntity> queryFilesOrderByHotViewAndDiskTypes(int[] diskTypes, int linesPerPage, int pageNo)
			throws Exception {
		String orderByField = "VIEWS";
		String orderMode = "DESC";
		/* 不按用户过滤，userId 传 null */
		return this.getDao().queryFilesOByDiskTypes(diskTypes, null, orderByField, orderMode, linesPerPage, pageNo);
	}

	@Override
	@Transactional(readOnly = true)
	public DataPackage<FileObject> queryFileObjectsByFolderId(String folderId, int linesPerPage, int pageNo)
			throws Exception {
		return this.getDao().queryFileObjectsByFolderId(folderId, linesPerPage, pageNo);
	}

	@Override
	@Transactional(readOnly = true)
	public DataPackage<FileObject> queryFileObjectsByFolderIdWithSort(String folderId, String orderByField,
			String orderMode, int linesPerPage, int pageNo) throws Exception {
		return this.getDao().queryFileObjectsByFolderIdWithSort(folderId, orderByField, orderMode, linesPerPage, pageNo);
	}

	@Override
	@Transactional(readOnly = true)
	public List<FileObject> listFileObjectsByFolderId(String folderId) throws Exception {
		return this.getDao().listFileObjectsByFolderId(folderId);
	}

	/**
	 * Quietly does nothing for a null or empty list or a null folder, and rejects a target folder
	 * of type 2. Each file takes the target folder's path + "/" + id. A name clash with a file
	 * already stored in the target folder is resolved by renaming. Clashes between files in the
	 * same batch are not caught, because the batch is written only after every name has been
	 * checked.
	 */
	@Override
	public void moveFilesToFolder(Collection<FileEntity> fileList, FolderEntity destFolder) throws Exception {
		if ((fileList == null) || (fileList.size() == 0) || (destFolder == null)) {
			return;
		}
		if (destFolder.getType() == 2) {
			throw new InvalidRequestException("文件不能移动到网盘下");
		}
		List<FileEntity> updateFileList = new ArrayList<FileEntity>();
		String destFolderId = destFolder.getId();
		String targetPath = destFolder.getPath() + "/" + destFolderId;
		for (FileEntity file : fileList) {
			// Read before folderId is overwritten. A file already in the target folder is not
			// renamed, so it is never treated as clashing with itself.
			boolean sameFolder = destFolderId.equals(file.getFolderId());
			file.setPath(targetPath);
			file.setFolderId(destFolderId);
			file.setLastModifyDate(new java.util.Date());
			// 目标文件夹中有同名文件时重命名（已在目标文件夹中的文件不与自己重名）
			String renameFileName = file.getName();
			if (!sameFolder) {
				renameFileName = renameFileNameByRepeatFile(renameFileName, destFolder.getId());
			}
			file.setName(renameFileName);
			updateFileList.add(file);
		}
		this.getDao().batchUpdate(updateFileList);
		applicationContext.getBean(FolderService.class).updateLastModifyDate(destFolder.getId(), new java.util.Date());
	}

	/**
	 * Blank ids and ids that do not resolve are dropped. An unknown target folder reaches the
	 * collection variant as null, and the call then does nothing.
	 */
	@Override
	public void moveFilesToFolder(String[] fileIds, String destFolderId) throws Exception {
		Collection<FileEntity> fileList = new ArrayList<FileEntity>();
		for (String fileId : fileIds) {
			if (!StringUtil.isBlank(fileId)) {
				FileEntity iEntity = (FileEntity) this.getDao().find(fileId);
				if (iEntity != null) {
					fileList.add(iEntity);
				}
			}
		}
		FolderEntity folderEntity = applicationContext.getBean(FolderService.class).find(destFolderId);
		this.moveFilesToFolder(fileList, folderEntity);
	}

	/**
	 * Unlike the two-argument variant, this one never renames, never checks clashes and does not
	 * touch the folder's modify date. The disk id is reassigned only when diskId resolves to a
	 * disk; otherwise files keep their old disk.
	 */
	@Override
	public void moveFilesToFolder(Collection<FileEntity> fileList, FolderEntity destFolder, String diskId)
			throws Exception {
		if ((fileList == null) || (fileList.size() == 0) || (destFolder == null)) {
			return;
		}
		if (destFolder.getType() == 2) {
			throw new InvalidRequestException("文件不能移动到网盘下");
		}
		List<FileEntity> updateFileList = new ArrayList<FileEntity>();
		String destFolderId = destFolder.getId();
		String targetPath = destFolder.getPath() + "/" + destFolderId;
		Disk disk = null;
		if (!StringUtil.isBlank(diskId)) {
			disk = applicationContext.getBean(DiskService.class).find(diskId);
		}
		if (disk != null) {
			for (FileEntity file : fileList) {
				file.getFolderId();
				file.setPath(targetPath);
				file.setFolderId(destFolderId);
				file.setLastModifyDate(new java.util.Date());
				file.setDiskId(disk.getId());
				updateFileList.add(file);
			}
		} else {
			for (FileEntity file : fileList) {
				file.getFolderId();
				file.setPath(targetPath);
				file.setFolderId(destFolderId);
				file.setLastModifyDate(new java.util.Date());
				updateFileList.add(file);
			}
		}
		this.getDao().batchUpdate(updateFileList);
	}

	@Override
	@Transactional(readOnly = true)
	public List<FileEntity> listFilesByDiskId(String diskId) throws Exception {
		return this.getDao().listFilesByDiskId(diskId);
	}

	@Override
	@Transactional(readOnly = true)
	public List<FileEntity> listFilesByFileIds(List<String> fileIds) throws Exception {
		return this.getDao().listFilesByFileIds(fileIds);
	}

	/**
	 * Fills in a copy record that shares the source's url and is marked ORIGIN_TYPE_SHARED. The
	 * id, folder, disk and path are left for the caller to set. originId always names the uploaded
	 * original: when U is uploaded, its copy C1 gets originId U, and a copy of C1 also gets U.
	 */
	private void CopyFile(FileEntity srcObj, FileEntity destObj) {

		destObj.setCreatorId(srcObj.getCreatorId());
		destObj.setCreator(srcObj.getCreator());
		destObj.setType(srcObj.getType());
		destObj.setCreateDate(new java.util.Date());
		destObj.setFolder(false);
		destObj.setSize(srcObj.getSize());
		destObj.setName(srcObj.getName());
		destObj.setUrl(srcObj.getUrl());
		destObj.setLastModifyDate(new java.util.Date());
		destObj.setOriginType(FileEntity.ORIGIN_TYPE_SHARED);
		if (srcObj.getOriginType() == FileEntity.ORIGIN_TYPE_UPLOAD) {
			destObj.setOriginId(srcObj.getId());
		} else {
			destObj.setOriginId(srcObj.getOriginId());
		}

	}

	/***
	 * 统计文件大小
	 */
	@Override
	public long countFilesSizesByFileIds(String[] folderIds, String[] fileIds) throws Exception {
		return this.getDao().countFilesSizesByFileIds(folderIds, fileIds);
	}

	@Override
	public DataPackage<FileObject> queryFileObjectsByOwnerIdAndFileNameWithSort(String ownerId, String fileName,
			String orderByField, String orderMode, int pageNo, int linesPerPage) throws Exception {
		return this.getDao().queryFileObjectsByOwnerIdAndFileNameWithSort(ownerId, fileName, orderByField, orderMode,
				pageNo, linesPerPage);
	}

	/***
	 * 获取浏览数和下载数
	 */
	@Override
	public Map<String, Object> getViewsAndDowloadsWithNumbersByDiskId(String diskId) throws Exception {
		return this.getDao().getViewsAndDowloadsWithNumbersByDiskId(diskId);
	}

	/**
	 * 获取贡献值最多的前 topCount 个用户
	 */
	@Override
	public List<ContributionFileCount> listByContributionFileCount(int topCount) throws Exception {
		return this.getDao().listByContributionFileCount(topCount);
	}

	/**
	 * 个人分享文件并且记录到分享记录表
	 */
	@Override
	public void shareFileToPerson(String fileId, String[] userIds, KmsUser user) throws Exception {
		ShareRecord shareRecord = new ShareRecord();
		for (int i = 0; i < userIds.length; i++) {
			User u = userApi.getUserById(userIds[i]).getData();
			KmsUser receiver = new KmsUser(u);
			shareRecord.setId(UUID.randomUUID().toString());
			shareRecord.setFileId(fileId);
			shareRecord.setAuthorId(user.getId());
			shareRecord.setReceiveId(receiver.getId());
			shareRecord.setReceiveName(receiver.getName());
			this.getDao().createShare(shareRecord);
			FileEntity fileEntity = (FileEntity) this.getDao().find(fileId);
			fileEntity.setLastShareDate(new java.util.Date());
			this.getDao().update(fileEntity);
		}
	}

	/**
	 * 查自己分享给别人的文件列表
	 */
	@Override
	public DataPackage<FileEntity> getShareFilesList(String userId, String orderByField, String orderMode, int pageNo,
			int linesPerPage) throws Exception {
		return this.getDao().listFilesByShare(userId, orderByField, orderMode, pageNo, linesPerPage);
	}

	/***
	 * 查询数据库(指定资源分类分页查询文件数据)
	 */

	@Override
	public DataPackage<FileEntity> queryFile(String categoryName, List<String> userIds, java.util.Date beginTime,
			java.util.Date endTime, int linesPerPage, int pageNo) throws Exception {
		return this.getDao().queryFile(categoryName, userIds, beginTime, endTime, linesPerPage, pageNo);
	}

	/***
	 * 查询数据库(指定资源分类获取文件数据列表)
	 */
	@Override
	public List<FileEntity> listFile(String categoryName, List<String> userIds, java.util.Date beginTime,
			java.util.Date endTime) throws Exception {
		return this.getDao().listFile(categoryName, userIds, beginTime, endTime);
	}

	/**
	 * 新建文件
	 *
	 * @throws Exception
	 */
	@Override
	public String createEmptyFile(String diskId, String folderId, KmsUser user) throws Exception {

		try {
			FolderEntity folder = applicationContext.getBean(FolderService.class).find(folderId);
			String id = UUID.randomUUID().toString();
			SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMM");
			String url = folder.getDiskId() + "/" + DATE_FORMAT.format(new Date()) + "/" + id + ".docx";
			String basePath = PropertyUtil.getPath() + "/uploads/kms/";
			String realPath = basePath + url;
			String dirPath = basePath + folder.getDiskId() + "/" + DATE_FORMAT.format(new Date());
			new File(dirPath).mkdirs();
			// The template lives in the upload base directory. When it is absent, an empty
			// XWPFDocument is written there once, and later calls reuse it.
			File template = new File(basePath + "default.docx");
			if (!template.exists()) {
				// 空白 Word 模板不随程序发布：没有时用 POI 生成
				try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(template)) {
					document.write(out);
				}
			}
			// The copy first lands as dirPath/default.docx and is then renamed to <id>.docx, the
			// name used in url. The size is read after the rename.
			copyFile(basePath + "default.docx", dirPath);
			File f = new File(dirPath + "/default.docx");
			f.renameTo(new File(realPath));
			f = new File(realPath);
			long size = f.length();

			SimpleDateFormat newFileNameFormat = new SimpleDateFormat("yyyy-MM-dd");
			String newFileName = newFileNameFormat.format(new Date());
			String extensions = "docx";
			String originalFilename = newFileName + "." + extensions;
			int index = 1;
			// 创建多个同名文件，循环获取文件名，命名文件格式：时间+(i),直到没有相同的文件名才退出循环
			while (true) {
				FileEntity file = this.findByFileNameAndFolderId(originalFilename, folderId);
				if (file == null) {
					// 判断目录是否存在，不存在则创建
					File dir = new File(dirPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					Date date = new Date();
					FileEntity file1 = new FileEntity();
					file1.setId(id);
					file1.setName(originalFilename);
					file1.setType(extensions);
					file1.setFolderId(folderId);
					file1.setSize(size);
					file1.setDiskId(diskId);
					file1.setCreator(user.getName());
					file1.setCreatorId(user.getId());
					file1.setCreateDate(new Date());
					file1.setPath(folder.getPath() + "/" + folderId);
					file1.setUrl(url);
					file1.setLastEditDate(new Date());
					file1.setOriginType(FileEntity.ORIGIN_TYPE_UPLOAD);
					file1.setLastModifyDate(date);
					// Saved through create(), so the file is indexed and notices are created. The
					// edit-table row and the folder's modify date follow, using the same
					// timestamp.
					file1 = (FileEntity) this.create(file1);
					this.insertEditTable(user.getId(), date, file1.getId());
					applicationContext.getBean(FolderService.class).updateLastModifyDate(file1.getFolderId(),
							file1.getCreateDate());
					// Knowledge-map indexing failures are printed and ignored, so the new file id
					// is still returned.
					try {
						String fileName = file1.getName().substring(0, file1.getName().lastIndexOf("."));
						KnowledgeMapEngine.addIndex(fileName, file1.getUrl());
					} catch (Exception e) {
						e.printStackTrace();
					}
					return file1.getId();
				} else {
					originalFilename = newFileName + "(" + index + ")." + extensions;
					index++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpMessageNotWritableException("文件写入失败");
		}

	}

	/**
	 * Writes to the destination directory under the source's last "/" segment. Errors are printed
	 * and swallowed, so the caller carries on as if the copy succeeded.
	 */
	private void copyFile(String srcPathStr, String desPathStr) {
		String newFileName = srcPathStr.substring(srcPathStr.lastIndexOf("/") + 1);
		desPathStr = desPathStr + File.separator + newFileName;
		try {
			FileInputStream fis = new FileInputStream(srcPathStr);
			FileOutputStream fos = new FileOutputStream(desPathStr);
			byte[] datas = new byte[1024 * 8];
			int len = 0;
			while ((len = fis.read(datas)) != -1) {
				fos.write(datas, 0, len);
			}
			fis.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void insertEditTable(String editorId, Date editTime, String fileId) throws Exception {
		this.getDao().insertEditTable(editorId, editTime, fileId);

	}

	@Override
	public void insertPreviewTable(String previewerId, Date previewerTime, String fileId) throws Exception {
		this.getDao().insertPreviewTable(previewerId, previewerTime, fileId);

	}

	/**
	 * Persists with no indexing and no subscription notices.
	 */
	@Override
	public IEntity onlyCreate(IEntity entity) throws Exception {
		FileEntity iEntity = (FileEntity) super.create(entity);
		return iEntity;
	}

	/**
	 * Indexes through onlyAddIndex, except for "ppt" and "pptx" types (compared
	 * case-insensitively). It creates no subscription notices.
	 */
	@Override
	public IEntity onlyCreateAndAddTask(IEntity entity) throws Exception {
		FileEntity iEntity = (FileEntity) super.create(entity);

		String fileType = iEntity.getType().toLowerCase();
		if (!"ppt".equals(fileType) && !"pptx".equals(fileType)) {
			Disk disk = applicationContext.getBean(DiskService.class).find(iEntity.getDiskId());
			applicationContext.getBean(SearchEngine.class).onlyAddIndex(iEntity, disk);
		}

		return iEntity;
	}

	/**
	 * 知识导入生成归档文件
	 * @throws Exception
	 */
	@Override
	public void createArchiveFile(String id, String diskId, String fileName, long fileSize, String folderId)
			throws Exception {

		try {
			FileEntity file = (FileEntity) this.getDao().find(id);
			if (file == null) {
				FolderEntity folder = applicationContext.getBean(FolderService.class).find(folderId);
				if (folder != null) {
					file = new FileEntity();
					String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
					file.setId(id);
					file.setName(fileName);
					file.setSize(fileSize);
					file.setUrl(diskId + "/" + DATE_FORMAT.format(new Date()) + "/" + id + "." + fileType);
					file.setFolderId(folderId);
					file.setCreateDate(new java.util.Date());
					file.setLastEditDate(new java.util.Date());
					file.setType(fileType);
					file.setOriginType(FileEntity.ORIGIN_TYPE_ARCHIVE);
					file.setCreatorId("archive");
					file.setCreator("archive");
					file.setPath(folder.getPath() + "/" + folderId);
					file.setLastModifyDate(new java.util.Date());
					file.setDiskId(diskId);

					this.create(file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Keeps only the resource ids of privileges whose code equals codePreview, 2, compared as the
	 * string "2". The DAO then uses these ids together with the super-user flag, user and
	 * department to filter.
	 */
	@Override
	public DataPackage<FileEntity> queryFilesByUserIdAndDeptIdAndOperationCode(boolean isSuperUser, String fileName,
			String userId, String deptId, String orderByfield, String orderMode, int linesPerPage, int pageNo)
			throws Exception {
		List<String> previewResourceIds = new ArrayList<String>();
		int codePreview = 2;
		List<PrivilegeInfo> privilegeInfos = applicationContext.getBean(PrivilegeService.class)
				.getPrivilegeInfoByResourceIdAndDeptIdAndUserId(null, deptId, userId);
		for (PrivilegeInfo privilegeInfo : privilegeInfos) {
			if (privilegeInfo.getCode().equals(String.valueOf(codePreview))) {
				previewResourceIds.add(privilegeInfo.getResourceId());
			}
		}
		return this.getDao().queryFilesByUserIdAndDeptIdAndPreviewResourceIds(isSuperUser, fileName, userId, deptId,
				previewResourceIds, orderByfield, orderMode, linesPerPage, pageNo);
	}

	@Override
	public FileEntity findByFileNameAndFolderId(String renameFileName, String folderId) {
		return this.getDao().findByFileNameAndFolderId(renameFileName, folderId);
	}

	/**
	 * Returns the name unchanged when the folder has no file by that name. Otherwise it inserts
	 * "-" and the 14-digit timestamp before the last dot, so "a.b.txt" becomes
	 * "a.b-<timestamp>.txt", and a name without a dot such as "README" becomes
	 * "README-<timestamp>". The new name is not checked again.
	 */
	@Override
	public String renameFileNameByRepeatFile(String renameFileName, String folderId) {
		FileEntity repeatFile = this.getDao().findByFileNameAndFolderId(renameFileName, folderId);
		if (repeatFile != null) {
			String name = repeatFile.getName();
			int dotIndex = name.lastIndexOf(".");
			if (dotIndex < 0) {
				// 无扩展名时直接在末尾追加时间
				renameFileName = name + "-" + dateFormat.format(new Date());
			} else {
				renameFileName = name.substring(0, dotIndex)
						+ "-" + dateFormat.format(new Date())
						+ name.substring(dotIndex, name.length());
			}
		}
		return renameFileName;
	}

	@Override
	public Map listAutoCategorysByFileId(String fileId) throws Exception {
		Map<String, Object> allMaps = new HashMap<String, Object>();
		FileEntity fileEntity = (FileEntity) this.getDao().find(fileId);
		String fileFullPath = PropertyUtil.getPath() + "/uploads/kms/" + fileEntity.getUrl();
		// The text searched is the file name joined to the text extracted from the stored file.
		String content = fileEntity.getName() + TextUtil.textFromFile(fileFullPath);
		List<Map> list = new ArrayList<>();
		List<Category> categorysList = applicationContext.getBean(CategoryService.class).getCaregorysList();
		Map<Category, Integer> categoryCountMap = new HashMap<>();
		for (Category category : categorysList) {
			// Blank and one-character category names are skipped. When a "-" appears after the
			// first character, only the part after it is matched, so "Finance-Tax" is searched as
			// "Tax".
			if(StringUtil.isBlank(category.getName())){
				continue;
			}
			if(category.getName().length() <= 1){
				continue;
			}
			String name = category.getName();
			if (name.indexOf("-") > 0) {
				name = category.getName().substring(category.getName().indexOf("-") + 1);
			}
			// 分类名按字面匹配
			Pattern pattern = Pattern.compile(Pattern.quote(name));
			Matcher matcher = pattern.matcher(content);
			int count = 0;
			while (matcher.find()) {
				count++;
			}
			categoryCountMap.put(category, count);
		}
		categoryCountMap = SortUtil.sortByValueDescending(categoryCountMap);
		System.out.println(categoryCountMap);
		int showNumber = 5;
		// After the descending sort, the loop stops at the first zero count or after five results.
		// Counts Tax 4, Audit 2, HR 0 give two suggestions. Results carry the full category name,
		// not the part that was matched.
		for (Map.Entry<Category, Integer> entry : categoryCountMap.entrySet()) {
			if(entry.getValue() <= 0){
				break;
			}

			Category category = entry.getKey();
			Map<String, Object> maps = new HashMap<String, Object>();
			maps.put("categoryId", category.getId());
			maps.put("categoryName", category.getName());
			maps.put("isAuto", true);
			maps.put("fileId", fileId);
			list.add(maps);
			if (--showNumber == 0) {
				break;
			}
		}
		allMaps.put("fileId", fileId);
		allMaps.put("categorys", list);
		return allMaps;
	}

	@Override
	public List<FileEntity> listByCategoryId(String categoryId) throws Exception {
		List<FileEntity> files = this.getDao().listByCategoryId(categoryId);
		return files;
	}

	/**
	 * 根据用户ID和文件来源类型统计文件数量
	 */
	@Override
	public Integer countFilesByUserIdAndOriginId(String userId, String originType) throws Exception {
		return this.getDao().countFilesByUserIdAndOriginId(userId, originType);
	}
	@Override
	public DataPackage getAllUserUploadFileCount(int linesPerPage, int pageNo) throws Exception {
		return this.getDao().getAllUserUploadFileCount(linesPerPage, pageNo);
	}

	@Override
	public void insertFileOutSideShare(String fileId, String shareTimeOut) throws Exception {
		this.getDao().insertFileOutSideShare(fileId, shareTimeOut);
	}

	@Override
	public String queryShareTimeOutByFileId(String fileId) throws Exception {
		return this.getDao().queryShareTimeOutByFileId(fileId);
	}

	/**
	 * Set by Spring through ApplicationContextAware and used to fetch the disk, folder, search and
	 * other service beans when each method runs.
	 */
	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		this.applicationContext = appContext;
	}

}
