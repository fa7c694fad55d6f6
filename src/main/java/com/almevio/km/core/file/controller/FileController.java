/*
 * Serves the REST endpoints under /api/kms that list, search, move, delete, share, collect,
 * preview, download-check and tag files and folders on disks. Many handlers first check the
 * current user's privilege through PrivilegeService with a numeric operation code, or skip that
 * check when the file's disk has type 9. They then hand the work to FileService, FolderService,
 * CategoryService and related services and wrap the outcome with success or error. Several list
 * endpoints default the sort to NAME ascending and drop entries that have an attachment history
 * record. Tags live both on the file entity and as file–category link rows, and the tag endpoints
 * rewrite both together.
 */
package com.almevio.km.core.file.controller;

import cn.myapps.common.model.role.Role;
import cn.myapps.common.util.PropertyUtil;
import cn.myapps.util.FileEncryptAndDecrypt;
import cn.myapps.util.json.JsonTmpUtil;

import com.almevio.km.category.model.Category;
import com.almevio.km.category.service.CategoryService;
import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.ForbiddenException;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.ContributionFileCount;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.department.model.Department;
import com.almevio.km.department.service.DepartmentService;
import com.almevio.km.history.model.AttachmentHistory;
import com.almevio.km.history.service.AttachmentHistoryService;
import com.almevio.km.knowledge.engine.KnowledgeMapEngine;
import com.almevio.km.macro.runner.KmsJavaScriptFactory;
import com.almevio.km.macro.runner.KmsRunner;
import com.almevio.km.permission.privilege.service.PrivilegeService;
import com.almevio.km.role.service.RoleService;
import com.almevio.km.sub.notice.service.SubscriptionNoticeService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The request, response, getUser, success and error members used below are inherited from
 * AbstractBaseController. Every path here is relative to /api/kms.
 */
@RestController
@RequestMapping(path = "/api/kms")
public class FileController extends AbstractBaseController {

	/**
	 * Disk lookups serve two purposes: they create the personal disk, and they read a disk's type
	 * so that the privilege checks can be skipped for type 9.
	 */
	@Autowired
	private DiskService diskService;

	@Autowired
	private FileService fileService;

	@Autowired
	private FolderService folderService;

	@Autowired
	private PrivilegeService privilegeService;

	@Autowired
	private RoleService roleService;

	@Autowired
	private CategoryService categoryService;

	/**
	 * Used by the list endpoints: any entry whose id has a history record is left out of the page
	 * that is returned.
	 */
	@Autowired
	private AttachmentHistoryService historyService;

	@Autowired
	private DepartmentService departmentService;
	
	@Autowired
	private UserService userService;
	
	/**
	 * Used only when deleting files whose upload was cancelled on a type 2 disk.
	 */
	@Autowired
	private SubscriptionNoticeService subscriptionNoticeService; 

	/**
	 * Lets diskService be assigned directly as well as through field injection.
	 */
	public void setDiskService(DiskService diskService) {
		this.diskService = diskService;
	}

	/**
	 * topCount is a primitive int, so although it is marked optional, a request without it cannot
	 * bind null and fails before the method runs.
	 */
	@GetMapping(path = "/contributor/fileCount", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK) // http状态码返回
	public Resource listContributionFileCount(@RequestParam(required = false) int topCount) throws Exception {
		List<ContributionFileCount> lists;
		// topCount is passed straight to the service, which decides how many contributors to
		// return.
		lists = fileService.listByContributionFileCount(topCount);
		return success("ok", lists);
	}
	
	@GetMapping(path = "/file/isencrypt", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK) // http状态码返回
	public Resource isEncrypt(@RequestParam String fileUrl) throws Exception {
		// The path is the configured base path, then "/uploads/kms/", a platform separator, then
		// fileUrl. For example, base /data and fileUrl a/b.doc give /data/uploads/kms//a/b.doc,
		// and normalizing that yields /data/uploads/kms/a/b.doc.
		String fullPath = PropertyUtil.getPath()+"/uploads/kms/"+ File.separator + fileUrl;
		// Both paths are made absolute and normalized, and the file must lie under the upload
		// root. Path.startsWith compares whole name elements, so a fileUrl like ../../x, which
		// normalizes outside the root, is rejected. A sibling folder named /data/uploads/kmsX
		// would not match either.
		if (!Paths.get(fullPath).toAbsolutePath().normalize().startsWith(Paths.get(PropertyUtil.getPath() + "/uploads/kms").toAbsolutePath().normalize())) {
			throw new InvalidRequestException("文件路径不在上传目录内");
		}
		// Only reports whether the file on disk is encrypted. Nothing is decrypted or returned
		// from the file's contents.
		boolean isEncrypt = FileEncryptAndDecrypt.isEncrypt(fullPath);
		return success("ok", isEncrypt);
	}

	@GetMapping(path = "/teams/stagesTree", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getTeamStageTree() throws Exception {
		// The stage tree is built for the logged-in user's id; no parameter selects another user.
		String stageTree = fileService.getTeamStageTreeByUserId(getUser().getId());
		return success("ok", stageTree);
	}

	/**
	 * @param fileName 搜索的文件名称，文件后缀名也可以
	 */
	@GetMapping(path = "/disks/{diskId}/folders/{folderId}/files", produces = MediaType.APPLICATION_JSON_VALUE
			+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFileObjectsByFolderId(@PathVariable(name = "diskId") String diskId,
			@PathVariable(name = "folderId") String folderId,
			@RequestParam(name = "fileName", required = false) String fileName,
			@RequestParam(name = "orderByfield") String orderByfield,
			@RequestParam(name = "orderMode") String orderMode, @RequestParam(name = "pageNo") int pageNo,
			@RequestParam(name = "linesPerPage") int linesPerPage) throws Exception {
		DataPackage<FileObject> dataPackage = null;
		String userId = this.getUser().getId();
		// A diskId equal to the user's own id means the personal disk. It is created on demand
		// before the listing, and this happens on every such request.
		if (diskId.equals(userId)) {
			diskService.createPersonDisk(userId);
		}
		// A blank fileName lists one folder's contents. Any other value searches by name under
		// diskId, which is passed as the owner. Note the argument order: the folder query takes
		// linesPerPage before pageNo, while the name search takes pageNo before linesPerPage.
		if (StringUtil.isBlank(fileName)) {
			// 分页查询
			if (!StringUtils.isBlank(orderByfield) && !StringUtils.isBlank(orderMode)) {
				dataPackage = fileService.queryFileObjectsByFolderIdWithSort(folderId, orderByfield, orderMode,
						linesPerPage, pageNo);
			} else {
				orderByfield = "NAME";
				orderMode = "ASC";
				dataPackage = fileService.queryFileObjectsByFolderIdWithSort(folderId, orderByfield, orderMode,
						linesPerPage, pageNo);
			}
		} else {
				// 根据文件名模糊分页查询
			if (!StringUtils.isBlank(orderByfield) && !StringUtils.isBlank(orderMode)) {
				dataPackage = fileService.queryFileObjectsByOwnerIdAndFileNameWithSort(diskId, fileName, orderByfield,
						orderMode, pageNo, linesPerPage);
			} else {
				orderByfield = "NAME";
				orderMode = "ASC";
				dataPackage = fileService.queryFileObjectsByOwnerIdAndFileNameWithSort(diskId, fileName, orderByfield,
						orderMode, pageNo, linesPerPage);
			}
		}
		return success("ok", dataPackage);
	}


	/**
	 * 查询所有文件+内容最近编辑+最近上传
	 */
	@GetMapping(path = "/disks/{diskId}/folders/{folderId}/phone/files", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFileObjectsByFolderId2(@PathVariable(name = "diskId") String diskId,
											   @PathVariable(name = "folderId") String folderId,
											   @RequestParam(name = "fileName", required = false) String fileName,
											   @RequestParam(name = "orderByfield") String orderByfield,
											   @RequestParam(name = "orderMode") String orderMode, @RequestParam(name = "pageNo") int pageNo,
											   @RequestParam(name = "linesPerPage") int linesPerPage) throws Exception {

		// Mobile variant of the folder listing. It prepends two synthetic folder entries, "recent
		// edit" and "recent upload", with fixed ids, an empty diskId, order number 5, size 0 and
		// type 1. A client can use these ids to open those views.
		DataPackage<FileObject> dataPackage = null;
		FolderEntity folderEntity = new FolderEntity();
		folderEntity.setCreateDate(new Date());
		folderEntity.setDiskId("");
		folderEntity.setFolderId("recentEditFolderId");
		folderEntity.setId("recentEdit");
		folderEntity.setLastModifyDate(new Date());
		folderEntity.setFolder(true);//文件夹
		folderEntity.setName("最近编辑");
		folderEntity.setOrderNo(5);
		folderEntity.setSize(0L);
		folderEntity.setType(1);

		FolderEntity folderEntity1 = new FolderEntity();
		folderEntity1.setCreateDate(new Date());
		folderEntity1.setDiskId("");
		folderEntity1.setFolderId("recentUploadFolderId");
		folderEntity1.setId("recentUpload");
		folderEntity1.setLastModifyDate(new Date());
		folderEntity1.setFolder(true);//文件夹
		folderEntity1.setName("最近上传");
		folderEntity1.setOrderNo(5);
		folderEntity1.setSize(0L);
		folderEntity1.setType(1);
		// 这里指定放在list的第一个位置
		List<FileObject> lists=new ArrayList<>();
		lists.add(folderEntity);
		lists.add(folderEntity1);
		if (StringUtil.isBlank(fileName)) {
			// 分页查询
			if (!StringUtils.isBlank(orderByfield) && !StringUtils.isBlank(orderMode)) {
				dataPackage = fileService.queryFileObjectsByFolderIdWithSort(folderId, orderByfield, orderMode,linesPerPage, pageNo);
			} else {
				orderByfield = "NAME";
				orderMode = "ASC";
				dataPackage = fileService.queryFileObjectsByFolderIdWithSort(folderId, orderByfield, orderMode,linesPerPage, pageNo);
			}
		} else {
			// 根据文件名模糊分页查询
			if (!StringUtils.isBlank(orderByfield) && !StringUtils.isBlank(orderMode)) {
				dataPackage = fileService.queryFileObjectsByOwnerIdAndFileNameWithSort(diskId, fileName, orderByfield,orderMode, pageNo, linesPerPage);
			} else {
				orderByfield = "NAME";
				orderMode = "ASC";
				dataPackage = fileService.queryFileObjectsByOwnerIdAndFileNameWithSort(diskId, fileName, orderByfield,orderMode, pageNo, linesPerPage);
			}
		}

		// Service results are appended after the two synthetic folders, so the response always
		// starts with them unless the filter below removes them.
		lists.addAll(dataPackage.datas);
		dataPackage.setDatas(lists);
		// linesPerPage and rowCount are both overwritten with the combined size. For example, 10
		// results plus the 2 synthetic folders give 12 for each, so the client treats the response
		// as one full page.
		dataPackage.setLinesPerPage(lists.size());
		dataPackage.setRowCount(lists.size());

		//过滤
		DataPackage<FileObject> result = new DataPackage<>();
		List<FileObject> list = new ArrayList<>();
		// Each entry's id, including the synthetic ids, is looked up in the attachment history,
		// and entries that have a record are dropped. linesPerPage and rowCount are copied from
		// before filtering, so they can exceed the number of entries actually returned.
		for (FileObject file : dataPackage.datas) {
			AttachmentHistory histroy = historyService.find(file.getId());
			if(histroy != null){
				continue;
			}
			list.add(file);
		}
		result.datas = list;
		result.linesPerPage = dataPackage.linesPerPage;
		result.pageNo = dataPackage.pageNo;
		result.rowCount = dataPackage.rowCount;
		return success("ok", result);
	}

	/**
	 * The ownerId request parameter is bound to folderId. It serves as the folder id for plain
	 * listing and as the owner id for a name search. The sort parameters are optional here, and
	 * when they are missing the sort falls back to NAME ascending.
	 */
	@GetMapping(path = "/disks/folders/files", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK) // http状态码返回
	public Resource queryFileObjectsByFolderIdAndFolderName(
			@RequestParam(name = "ownerId", required = false) String folderId,
			@RequestParam(name = "fileName", required = false) String fileName,
			@RequestParam(name = "orderByfield", required = false) String orderByfield,
			@RequestParam(name = "orderMode", required = false) String orderMode,
			@RequestParam(name = "pageNo") int pageNo, @RequestParam(name = "linesPerPage") int linesPerPage)
			throws Exception {
		DataPackage<FileObject> dataPackage = null;
		if (StringUtil.isBlank(fileName)) {
			// 分页查询
			if (!StringUtils.isBlank(orderByfield) && !StringUtils.isBlank(orderMode)) {
				dataPackage = fileService.queryFileObjectsByFolderIdWithSort(folderId, orderByfield, orderMode,
						linesPerPage, pageNo);
			} else {
				orderByfield = "NAME";
				orderMode = "ASC";
				dataPackage = fileService.queryFileObjectsByFolderIdWithSort(folderId, orderByfield, orderMode,
						linesPerPage, pageNo);
			}
		} else {
			// 根据文件名模糊分页查询
			if (!StringUtils.isBlank(orderByfield) && !StringUtils.isBlank(orderMode)) {
				dataPackage = fileService.queryFileObjectsByOwnerIdAndFileNameWithSort(folderId, fileName, orderByfield,
						orderMode, pageNo, linesPerPage);
			} else {
				orderByfield = "NAME";
				orderMode = "ASC";
				dataPackage = fileService.queryFileObjectsByOwnerIdAndFileNameWithSort(folderId, fileName, orderByfield,
						orderMode, pageNo, linesPerPage);
			}
		}
		//过滤
		DataPackage<FileObject> result = new DataPackage<>();
		List<FileObject> list = new ArrayList<>();
		// Same history filter as the other list endpoints; pageNo, linesPerPage and rowCount are
		// carried over unchanged from the unfiltered page.
		for (FileObject file : dataPackage.datas) {
			AttachmentHistory histroy = historyService.find(file.getId());
			if(histroy != null){
				continue;
			}
			list.add(file);
		}
		result.datas = list;
		result.linesPerPage = dataPackage.linesPerPage;
		result.pageNo = dataPackage.pageNo;
		result.rowCount = dataPackage.rowCount;
		return success("ok", result);
	}
	
	@GetMapping(path = "/files/data", produces = MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK) //http状态码返回
	public Resource queryFiles(@RequestParam(name = "fileName", required = false) String fileName,
			@RequestParam String orderByfield, 
			@RequestParam String orderMode, 
			@RequestParam(name = "pageNo")int pageNo,
			@RequestParam(name = "linesPerPage")int linesPerPage)throws Exception{
		DataPackage<FileEntity> dataPackage=null;
		KmsUser user = this.getUser();
		// The user counts as super admin when any of their roles has the id KMSUPERADMINROLEID.
		// The loop stops at the first match.
		List<Role> roles = roleService.listRolesByUserId(user.getId());
		boolean isSuperUser = false;
		for (Role role : roles) {
			if ("KMSUPERADMINROLEID".equals(role.getId())) {
				isSuperUser = true;
				break;
			}
		}
		// The service receives the super-admin flag together with the user id and default
		// department, and it decides what those allow. Paging is passed as linesPerPage, then
		// pageNo.
		dataPackage = fileService.queryFilesByUserIdAndDeptIdAndOperationCode(isSuperUser, fileName, user.getId(),user.getDefaultDepartment(), orderByfield, orderMode,linesPerPage,pageNo);
		return success("ok", dataPackage);
		
	}
	
	@PatchMapping(path = "/disks/{diskId}/files/{fileId}/rename", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource reNameFile(@PathVariable(name = "diskId")String diskId,
			@PathVariable(name = "fileId")String fileId,
			@RequestBody String jsonStr)throws Exception{
		// The body must be a JSON object with a "name" key. net.sf.json's getString throws when
		// the key is absent, so such a request fails before the file lookup.
		JSONObject nameJson = JSONObject.fromObject(jsonStr);
		String name = nameJson.getString("name");
		FileEntity f = fileService.find(fileId);
		// A missing file or a blank new name gives InvalidRequestException; only an existing file
		// with a non-blank name is renamed.
		if(f!=null&&!StringUtil.isBlank(name)){
			FileEntity fileEntity = fileService.reNameFile(fileId,name);
			return success("ok", fileEntity);
		}else{
			throw new InvalidRequestException("请求参数有误");
		}
	}
	
	@PatchMapping(path = "/disks/{diskId}/files/{fileId}/moveto/folderId/{destFolderId}", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource moveFile(@PathVariable(name = "diskId")String diskId,
			@PathVariable(name = "fileId")String fileId,
			@PathVariable(name = "destFolderId")String destFolderId)throws Exception{
		
		// A single file is wrapped in a one-element array so the batch move can be reused.
		String[] files = new String[]{fileId};
		fileService.moveFilesToFolder(files,destFolderId);
		return success("ok", true);
	}

	@DeleteMapping(path = "/disks/{diskId}/files/{fileId}", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteFile(@PathVariable(name = "diskId")String diskId,@PathVariable(name = "fileId")String fileId)throws Exception{
		fileService.delete(fileId);
		return success("ok", true);
	}
	
	@PatchMapping(path = "/disks/{diskId}/files/{fileId}/share", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource shareFile(@PathVariable(name = "diskId")String diskId,
									@PathVariable(name = "fileId")String fileId,
											@RequestBody String[] stageIds)throws Exception{
		// Parameters are validated before the privilege lookup. A blank fileId, or a null or empty
		// stageIds array, is rejected with InvalidRequestException.
		if(StringUtil.isBlank(fileId)||stageIds==null||stageIds.length<=0){
			throw new InvalidRequestException("请求参数有误");
		}
		// Operation code 4 is checked on the file for the current user. Without it the share fails
		// with ForbiddenException.
		if(privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(4),getUser())){
			fileService.shareFileToStageIds(fileId, stageIds);
		}else {
			throw new ForbiddenException("权限不足，分享文件失败");
		}
		return success("ok", true);
	}

	@PostMapping(path = "/disks/{diskId}/files/{fileId}/insideshare", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource insideShareFile(@PathVariable(name = "diskId") String diskId,
			@PathVariable(name = "fileId") String fileId, @RequestBody String[] userIds) throws Exception {
		if (StringUtil.isBlank(fileId)) {
			throw new InvalidRequestException("请求参数有误");
		}
		// The privilege is checked before the recipient list. An authorized call with no userIds
		// returns success with false instead of raising an error, and an unauthorized call is
		// refused first.
		if (privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(4), getUser())) {
			if (userIds == null || userIds.length == 0) {
				return success("ok", false);
			} else {
				// The current user is passed along as the sharer, together with the file and the
				// recipient ids.
				fileService.shareFileToPerson(fileId, userIds,this.getUser());
			}

		} else {
			throw new ForbiddenException("权限不足，分享文件失败");
		}
		return success("ok", true);
	}
	
	@GetMapping(path = "/disks/{diskId}/sharefiles", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getShareFilesList(@PathVariable(name = "diskId")String diskId,
                                      @RequestParam(name = "orderByfield") String orderByfield,
                                      @RequestParam(name = "orderMode") String orderMode,
                                      @RequestParam(name = "pageNo")int pageNo,
                                      @RequestParam(name = "linesPerPage")int linesPerPage)throws Exception{
		DataPackage<FileEntity> dataPackage=null;
		// A blank sort field or mode falls back to LAST_MODIFY_DATE descending, so the newest
		// shares come first. The service takes pageNo before linesPerPage.
		if(!StringUtils.isBlank(orderByfield) && !StringUtils.isBlank(orderMode)){
			dataPackage = fileService.getShareFilesList(this.getUser().getId(),orderByfield,orderMode,pageNo,linesPerPage);
		}else {
			orderByfield = "LAST_MODIFY_DATE";
			orderMode = "DESC";
			dataPackage = fileService.getShareFilesList(getUser().getId(), orderByfield, orderMode,pageNo, linesPerPage);
		}
		//过滤
		DataPackage<FileEntity> result = new DataPackage<>();
		List<FileEntity> list = new ArrayList<>();
		// Shared files with a history record are dropped, while the paging numbers stay as the
		// service returned them.
		for (FileEntity file : dataPackage.datas) {
			AttachmentHistory histroy = historyService.find(file.getId());
			if(histroy != null){
				continue;
			}
			list.add(file);
		}
		result.datas = list;
		result.linesPerPage = dataPackage.linesPerPage;
		result.pageNo = dataPackage.pageNo;
		result.rowCount = dataPackage.rowCount;
		return success("ok", result);
	}
	
	@GetMapping(path = "/disks/{diskId}/files/{fileId}/collect", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource collectFile(@PathVariable(name = "diskId")String diskId,
			@PathVariable(name = "fileId")String fileId)throws Exception{
		FileEntity iEntity = fileService.find(fileId);
		// A missing file is reported as ForbiddenException with a "file lost" message, not as
		// not-found.
		if(iEntity==null){
			throw new ForbiddenException("文件丢失，收藏文件失败");
		}else{
			// An uploaded file is collected by its own id; any other origin type resolves to
			// originId. For example, a shared copy whose originId is X checks privilege on X,
			// tests for duplicates on X and collects X.
			if(iEntity.getOriginType()==FileEntity.ORIGIN_TYPE_UPLOAD){
				fileId = iEntity.getId();
			}else{
				fileId = iEntity.getOriginId();
			}
		}
		// Operation code 8 is required on the resolved id. A file the user has already collected
		// is rejected before collectFileToUserKm is called.
		if(privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(8),getUser())){
			if(fileService.isFileCollectedByUser(fileId, this.getUser().getId())){
				throw new InvalidRequestException("收藏文件已经收藏，收藏失败");
			}
			fileService.collectFileToUserKm(fileId, this.getUser().getId());
			
		}else {
			throw new ForbiddenException("权限不足，收藏文件失败");
		}
		return success("ok", true);
	}
	
	@GetMapping(path = "/disks/{diskId}/files/{fileId}/collect/folder/{folderId}", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource collectFile2(@PathVariable(name = "diskId")String diskId,
			@PathVariable(name = "fileId")String fileId,
			@PathVariable(name = "folderId")String folderId)throws Exception{
		// Unlike collectFile, this uses fileId as given, with no origin resolution. The checks run
		// in this order: privilege, duplicate collection, then whether the target folder exists.
		if(privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(8),getUser())){
			if(fileService.isFileCollectedByUser(fileId, this.getUser().getId())){
				throw new InvalidRequestException("收藏文件已经收藏，收藏失败");
			}
			if(folderService.find(folderId)==null){
				throw new InvalidRequestException("收藏目录不存在，收藏失败");
			}
			fileService.collectFileToFolder(fileId, folderId);
			
		}else {
			throw new ForbiddenException("权限不足，收藏文件失败");
		}
		return success("ok", true);
	}

	@GetMapping(path = "/disks/{diskId}/files/{fileId}/preview", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource previewFile(@PathVariable(name = "diskId")String diskId,
		@PathVariable(name = "fileId")String fileId)throws Exception{
		// Authorization and the preview record come before conversion, so a denied user neither
		// gets a path nor leaves a preview record.
		authPreviewAndInsertPreviewTable(fileId);
		String pdfPath = fileService.previewFileByFileId(fileId);
		return success("ok", pdfPath);
	}

	@GetMapping(path = "/mobile/disks/{diskId}/files/{fileId}/preview", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource mobilePreviewFile(@PathVariable(name = "diskId")String diskId,
                                      @PathVariable(name = "fileId") String fileId)throws Exception{
		// Same authorization and preview record as the desktop preview. The mobile path also
		// builds a script runner for the service to use.
		authPreviewAndInsertPreviewTable(fileId);
		FileEntity entity = fileService.find(fileId);
		Department department = departmentService.find(this.getUser().getDefaultDepartment());

		// The runner is obtained by the session id the request names. It is initialised with the
		// user, the file, the user's default department and the file's disk before the service is
		// called.
		KmsRunner runner = KmsJavaScriptFactory.getInstance(request.getRequestedSessionId());
		Disk disk = diskService.find(entity.getDiskId());

		runner.initBSFManager(this.getUser(), entity,department, disk);

		String pdfPath = fileService.mobilePreviewFileByFileId(fileId,this.getUser().getName(),runner);
		return success("ok", pdfPath);
	}

	private void authPreviewAndInsertPreviewTable(@PathVariable(name = "fileId") String fileId) throws Exception {
		// authPreview throws ForbiddenException on failure, so insertPreviewTable runs only for an
		// authorized user.
		authPreview(fileId);
		fileService.insertPreviewTable(this.getUser().getId(), new Date(),fileId);
	}

	private void authPreview(@PathVariable(name = "fileId") String fileId) throws Exception {
		FileEntity fileEntity = fileService.find(fileId);
		// The file's disk decides the rule: a disk of type 9 returns at once with no privilege
		// lookup. Any other disk requires operation code 2 for the current user.
		Disk disk = diskService.find(fileEntity.getDiskId());
		if(disk.getType()==9){
			return;
		}
		if(privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(2),getUser())){
			return;
		}else{
			throw new ForbiddenException("权限不足，预览文件失败");
		}
	}
	
	@GetMapping(path= "/files/{fileId}/knowledgemap", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getKnowledgeMap(@PathVariable(name = "fileId") String fileId) throws Exception{
		FileEntity file = fileService.find(fileId);
		// Related documents are looked up by the file's name and url, with a limit of 100.
		Collection<Map<String,String>> result = KnowledgeMapEngine.queryRelatedDocument(file.getName(),file.getUrl(),100);
		return success("ok", result);
	}
	
	@GetMapping(path = "/files/{fileId}/outsideshare", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	public Resource outSideShareFile(@PathVariable(name = "fileId") String fileId) throws Exception{
		// Only authorization runs here; unlike the preview endpoints, no preview record is
		// inserted.
		authPreview(fileId);
		String pdfPath = fileService.previewFileByFileId(fileId);
		// The service result is a JSON string. Its nested "fileEntity" object is parsed again only
		// to read the file name for the message.
		JSONObject jsonPath = JSONObject.fromObject(pdfPath);
		StringBuffer strTemp = new StringBuffer();
		JSONObject jsonFile = JSONObject.fromObject(jsonPath.getString("fileEntity"));
		// 链接两小时后失效
		long now = System.currentTimeMillis();
		// Two hours is 2 × 60 × 60 × 1000 = 7,200,000 ms. For example, now = 1,000,000 gives a
		// timeout of 7,201,000.
		long timeout = now + 2 * 60 * 60 * 1000L;
		// 插入库中的readflag就是插入 fileId_时间戳
		fileService.insertFileOutSideShare(fileId + "_" + now, String.valueOf(timeout));
		// randomNum carries the same now value, so outSidePreview can rebuild the key fileId_now
		// and find this record's timeout. The URL is built from the request's server name, port
		// and context path.
		String path = "http://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath()
				+ "/api/kms/files/" + fileId + "/outsidepreview?randomNum=" + now;
		// The reply is the file name, a CRLF line break, then the link, ready to paste as one
		// message.
		strTemp.append(jsonFile.getString("name")).append("\r\n").append(path);
		return success("ok", strTemp.toString());
	}

	@GetMapping(path = "/files/{fileId}/outsidepreview", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	public void outSidePreview(@PathVariable(name = "fileId") String fileId,long randomNum)throws Exception{
		try {
			// The preview is produced before the expiry check, because its pdfFileUrl is the
			// redirect target.
			String pdfPath = fileService.previewFileByFileId(fileId);
			JSONObject jsonPath = JSONObject.fromObject(pdfPath);
			// 根据fileID+时间戳，查询库中这条分享记录的失效时间
			// 未失效则跳转到预览文件，失效则提示链接已失效
			String time = fileService.queryShareTimeOutByFileId(fileId+"_" + randomNum);
			// A missing or non-numeric stored value makes this throw. The catch below then prints
			// the "file does not exist" text, not the "expired" text.
			long timeout = Long.valueOf(time).longValue();
			long now = System.currentTimeMillis();
			// The link is valid up to and including the stored millisecond. After that, the expiry
			// message is printed instead of redirecting.
			if (now <= timeout) {
				String path = request.getContextPath() +  "/uploads/kms/" + jsonPath.getString("pdfFileUrl");
				response.sendRedirect(path);
			} else {
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().print("该链接已失效！");
			}
		} catch (Exception e) {
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().print("文件不存在！");
			e.printStackTrace();
		}
		
	}
	
	@PatchMapping(path = "/disks/{diskId}/fileObjs/moveto/folders/{folderId}", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(value = HttpStatus.OK)
    @ApiOperation(value = "移动文件夹到别的网盘", notes = "移动文件夹")
	public Resource moveFileObjects(@PathVariable(name = "diskId")String diskId,
			@PathVariable(name = "folderId")String folderId,
			@RequestBody String fileObjects)throws Exception{
		try{
			JSONArray array = null ;
			// The body is a JSON array of objects, each with fileObjectId and isFolder. A blank or
			// empty body moves nothing and still reports success.
			if(!StringUtil.isBlank(fileObjects)){
				array = JsonTmpUtil.fromObject(fileObjects);
			}
			if(array!=null&&array.size()>0){
				List<String> files = new ArrayList<>();
				List<String> folders = new ArrayList<>();
				for(int i=0;i<array.size();i++){
					JSONObject object = array.getJSONObject(i);
					String fileObjectId = object.getString("fileObjectId");
					// getBoolean throws when isFolder is missing, so every element must state its
					// kind.
					boolean isFolder = object.getBoolean("isFolder");
					if(isFolder){
						folders.add(fileObjectId);
					}else{
						files.add(fileObjectId);
					}
				}
				if(files.size()>0){
					String[] fileIds = files.toArray(new String[files.size()]);
					// All files go to the destination in one batch call before any folder is
					// moved.
					fileService.moveFilesToFolder(fileIds,folderId);
				}
				if(folders.size()>0){
					for(String folder : folders){
						// Folders are moved one at a time in request order.
						folderService.moveFolder(folder, folderId);
					}
				}
			}
			return success("ok", true);
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	@DeleteMapping(path = "/disks/{diskId}/fileObjs", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteFileObjects(@PathVariable(name = "diskId")String diskId,
			@RequestBody String fileObjects)throws Exception{
		try{
			JSONArray array = null ;
			if(!StringUtil.isBlank(fileObjects)){
				array = JsonTmpUtil.fromObject(fileObjects);
			}
			if(array!=null&&array.size()>0){
				List<String> files = new ArrayList<>();
				List<String> folders = new ArrayList<>();
				for(int i=0;i<array.size();i++){
					JSONObject object = array.getJSONObject(i);
					String fileObjectId = object.getString("fileObjectId");
					boolean isFolder = object.getBoolean("isFolder");
					if(isFolder){
						folders.add(fileObjectId);
					}else{
						// Only the presence of a non-null cancelUpload key matters; its value is
						// never read.
						Object cancelUpload = object.get("cancelUpload");
						FileEntity fileEntity = fileService.find(fileObjectId);
						Disk disk = diskService.find(fileEntity.getDiskId());
						// A file on a type 2 disk that carries cancelUpload has its subscription
						// notices removed. This happens during the scan, before any file is
						// deleted.
						if(null!=disk && disk.getType() == 2 && null!= cancelUpload){
							//说明是资源空间下取消上传的文件，需要删除订阅消息
							subscriptionNoticeService.deleteByResourceId(fileEntity.getId());
						}
						files.add(fileObjectId);
					}
				}
				if(files.size()>0){
					String[] fileIds = files.toArray(new String[files.size()]);
					// Files are deleted in one batch, then folders in one batch; both happen only
					// after the whole array has been scanned.
					fileService.delete(fileIds);
				}
				if(folders.size()>0){
					String[] folderIds = folders.toArray(new String[folders.size()]);
					folderService.delete(folderIds);
				}
			}
			return success("ok", true);
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Uses the same rule as authPreview, but only reports the result. It never returns false: a
	 * denied request throws ForbiddenException.
	 */
	@GetMapping(path = "/previewAble/files/{fileId}", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource previewAble(@PathVariable(name = "fileId")String fileId)throws Exception{
		FileEntity fileEntity = fileService.find(fileId);
		Disk disk = diskService.find(fileEntity.getDiskId());
		if(disk.getType()==9){
			return success("ok", true);
		}
		if(privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(2),getUser())){
			return success("ok", true);
		}else{
			throw new ForbiddenException("权限不足，预览文件失败");
		}
	}

	@GetMapping(path = "/editAble/files/{fileId}", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource editAble(@PathVariable(name = "fileId")String fileId)throws Exception{
		FileEntity fileEntity = fileService.find(fileId);
		Disk disk = diskService.find(fileEntity.getDiskId());
		if(disk.getType()==9){
			return success("ok", true);
		}
		// Editing uses the same type 9 bypass, but requires operation code 3 for the current user.
		if(privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(3),getUser())){
			return success("ok", true);
		}else{
			throw new ForbiddenException("权限不足，编辑文件失败");
		}
	}
	
	/**
	 * No HTTP method is restricted here, and both folderIds and fileIds must be present as
	 * parameters.
	 */
	@RequestMapping("/downloadAble")
	public Resource downloadAble(@RequestParam(name = "folderIds") String[] folderIds,
			@RequestParam(name = "fileIds") String[] fileIds)throws Exception {
		// isPrivilege starts true, so the folder loop always runs. The file loop runs only if
		// every folder passed.
		boolean isPrivilege = true;
		// 先校验文件夹权限
		if (isPrivilege) {
			for (String folderId : folderIds) {
				// A folder the user lacks operation code 1 on still passes when its disk has type
				// 9. Otherwise the first such folder ends the check.
				if (!privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(folderId, String.valueOf(1), this.getUser())) {
					FolderEntity folder = folderService.find(folderId);
					Disk disk = diskService.find(folder.getDiskId());
					if(disk.getType()!=9){
						isPrivilege = false;
						break;
					}
				}
			}
		}
		// 再校验文件权限
		if (isPrivilege) {
			for (String fileId : fileIds) {
				// Files follow the same rule as folders: lacking operation code 1 is tolerated
				// only on a type 9 disk.
				if (!privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(1), this.getUser())) {
					FileEntity file = fileService.find(fileId);
					Disk disk = diskService.find(file.getDiskId());
					if(disk.getType()!=9){
						isPrivilege = false;
						break;
					}
				}
			}
		}
		if (!isPrivilege) {
			throw new ForbiddenException("权限不足，下载文件失败");
		}
		// The limit is 1 × 1024 × 1024 × 1024 = 1,073,741,824 bytes.
		long size1G = 1 * 1024 * 1024 * 1024l;
		long allSizeByFolderIds = fileService.countFilesSizesByFileIds(folderIds, fileIds);
		// The combined size of all named folders and files must not exceed the limit. Exactly
		// 1,073,741,824 bytes passes, and one byte more is refused.
		if (allSizeByFolderIds > size1G) {
			throw new InvalidRequestException("考虑到服务器压力最大下载不能超过1G,建议分批下载");
		}
		return success("ok", true);
	}

	@GetMapping(path = "/disks/files", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource queryFilesByOwerIdAndFileName(@RequestParam String ownerId,
			@RequestParam String fileName, @RequestParam String pageNo, @RequestParam String linesPerPage)
			throws Exception {
		// This search always sorts by NAME ascending. pageNo and linesPerPage arrive as strings
		// and are parsed with Integer.valueOf, so non-numeric text throws NumberFormatException.
		String orderByField = "NAME";
		String orderMode = "ASC";
		DataPackage<FileObject> files = fileService.queryFileObjectsByOwnerIdAndFileNameWithSort(ownerId, fileName,
				orderByField, orderMode, Integer.valueOf(pageNo), Integer.valueOf(linesPerPage));
		return success("ok", files);
	}

	/**
	 * 查询所有的视图数量和下载数量
	 */
	@GetMapping(path = "/disks/{diskId}/files/viewsAndDownloads", produces = MediaType.APPLICATION_JSON_VALUE
			+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getViewsAndDownloadsByDiskId(@PathVariable String diskId) throws Exception {
		// The service returns view and download counts keyed as a map, which is passed through
		// unchanged.
		Map<String, Object> maps = fileService.getViewsAndDowloadsWithNumbersByDiskId(diskId);
		return success("ok", maps);
	}
	@PutMapping(path = "/files/categorys", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource pasteCategoryToFile(@RequestParam String fileIds, @RequestParam String categorys)
			throws Exception {
		// fileIds is comma-separated. If any id resolves to a folder, an error is returned before
		// any file is changed.
		String[] files = fileIds.split(",");
		for (String fileId : files) {
			FolderEntity folderEntity = folderService.find(fileId);
			if (folderEntity != null) {
				return error(new InvalidRequestException("请不要选择文件夹，文件夹不能贴标签"));
			}
		}
		// A blank categorys value leaves the array empty, so each file's links are deleted and
		// none are re-added.
		String[] categorysArr = new String[] {};
		if(!StringUtil.isBlank(categorys)){
			categorysArr = categorys.split(",");
		}
		for (int i = 0; i < files.length; i++) {
			FileEntity iEntity = fileService.find(files[i]);
			// The raw comma string is stored as the file's tag text, and the JSON tag array is
			// left as it is.
			iEntity.setCategorys(categorys);
			fileService.update(iEntity);
			// Existing links are removed first, then one link is added per name, resolved to an id
			// by name. For example, "a,b" gives two links for each file.
			categoryService.deleteByFileId(iEntity.getId());
			for (String category : categorysArr) {
				Category categoryByName = categoryService.findCategoryByName(category);
				categoryService.insertFileCategory(iEntity.getId(), categoryByName.getId());
			}

		}
		return success("ok", "");
	}

	@GetMapping(path = "/files", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK) // http状态码返回
	public Resource getTeams(@RequestParam(required = false) String categoryName,
			@RequestParam(required = false) List<String> userIds, @RequestParam(required = false) String beginTime,
			@RequestParam(required = false) String endTime, @RequestParam String linesPerPage,
			@RequestParam String pageNo) throws Exception {
		// The paging parameters are required but may be blank. A blank value returns an error
		// resource rather than throwing.
		if (StringUtils.isBlank(linesPerPage) || StringUtils.isBlank(pageNo)) {
			return error(new InvalidRequestException("每页显示的条数为空或者现在页数为空"));
		} else {
			Date beginTime1 = null;
			Date endTime1 = null;
			// The time filter applies only when both bounds are given. They are epoch
			// milliseconds, and a single bound is ignored.
			if (!StringUtils.isBlank(beginTime) && !StringUtils.isBlank(endTime)) {
				beginTime1 = new Date(Long.valueOf(beginTime));
				endTime1 = new Date(Long.valueOf(endTime));
			}
			// categoryName is trimmed, and null is passed through as null.
			DataPackage<FileEntity> dataPackage = fileService.queryFile(categoryName == null ? null : categoryName.trim(), userIds, beginTime1,
					endTime1, Integer.valueOf(linesPerPage), Integer.valueOf(pageNo));
			return success("ok", dataPackage);
		}

	}

	@GetMapping(path = "/fileName/rebuildIndex", produces = MediaType.APPLICATION_JSON_VALUE
			+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource rebuildIndex() throws Exception {
		// Rebuilds the knowledge map index synchronously in the request thread and returns only
		// after it finishes.
		KnowledgeMapEngine.rebuildIndex();
		return success("ok", "success");
	}

	@GetMapping(path = "/files/{id}/categorys", produces = MediaType.APPLICATION_JSON_VALUE
			+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getFileCategorys(@PathVariable String id) throws Exception {
		List<String> result = new ArrayList<String>();
		FileEntity file = fileService.find(id);
		// A missing file or blank tag text gives an empty list. Otherwise the comma-separated
		// names come back in stored order.
		if (file != null) {
			String categorys = file.getCategorys();
			if(StringUtil.isBlank(categorys)){
				return success("ok", result);
			}
			String[] categorysStr = categorys.split(",");
			for (int i = 0; i < categorysStr.length; i++) {
				result.add(categorysStr[i]);
			}
		}
		return success("ok", result);
	}

	@GetMapping(path = "/files/{id}/folder/name", produces = MediaType.APPLICATION_JSON_VALUE
			+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getFileFolderName(@PathVariable String id) throws Exception {
		FileEntity file = fileService.find(id);
		// Looks up the file's parent folder by its folderId and returns only that folder's name.
		String folderId = file.getFolderId();
		FolderEntity folder = folderService.find(folderId);
		String result = folder.getName();
		return success("ok", result);
	}
	@GetMapping(path = "/getneedparam", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK) // http状态码返回
	public Resource getNeedParam(@RequestParam String diskId, @RequestParam String folderId) throws Exception {
		// The user is read with KmsUser.getKmsUser from the request, not with getUser.
		KmsUser user = KmsUser.getKmsUser(request);
		// A new empty file is created in the given disk and folder, then reloaded by the returned
		// id to get its name and url.
		String id = fileService.createEmptyFile(diskId, folderId, user);
		FileEntity file = fileService.find(id);
		String basepath = "http://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath();
		String relativePath = "/uploads/kms/" + file.getUrl();
		// The ?time= suffix is the current milliseconds, so each call returns a different URL for
		// the same file.
		String path = basepath +relativePath+ "?time=" + new Date().getTime();
		request.getRealPath(relativePath);
		String showName = file.getName();
		Date newDate = new Date();
		// Opening for editing stamps lastEditDate and adds an edit record for the user; two
		// separate Date objects are created for these.
		file.setLastEditDate(newDate);
		fileService.update(file);
		fileService.insertEditTable(user.getId(), new Date(), id);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("showName", showName);
		jsonObject.put("username", user.getName());
		jsonObject.put("id", id);
		jsonObject.put("path", path);
		jsonObject.put("relativePath", relativePath);
		return success("ok", jsonObject);
	}

	@GetMapping(path = "/getneedparam2", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK) // http状态码返回
	public Resource getNeedParam2(@RequestParam String id) throws Exception {
		// Same as getNeedParam but for an existing file id, and it also returns the file's
		// folderId.
		FileEntity file = fileService.find(id);
		String basepath = "http://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath();
		String relativePath = "/uploads/kms/" + file.getUrl();
		String path = basepath +relativePath+ "?time=" + new Date().getTime();
		request.getRealPath(relativePath);
		String showName = file.getName();
		String folderId = file.getFolderId();
		KmsUser user = KmsUser.getKmsUser(request);
		Date newDate = new Date();
		file.setLastEditDate(newDate);
		fileService.update(file);
		fileService.insertEditTable(user.getId(), new Date(), id);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("folderId", folderId);
		jsonObject.put("showName", showName);
		jsonObject.put("username", user.getName());
		jsonObject.put("id", id);
		jsonObject.put("path", path);
		jsonObject.put("relativePath", relativePath);
		return success("ok", jsonObject);
	}

	@PostMapping(path = "/edit/time", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK) // http状态码返回
	public Resource insertEdit(@RequestParam String fileId) throws Exception {
		FileEntity file = fileService.find(fileId);
		// One Date is shared, so the entity's lastEditDate and the edit record carry the same
		// instant.
		Date newDate = new Date();
		file.setLastEditDate(newDate);
		fileService.update(file);
		fileService.insertEditTable(this.getUser().getId(), newDate, fileId);
		return success("ok", file);
	}

	@PostMapping(path = "/disks/{diskId}/folders/{folderId}", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getEmptyFile(@PathVariable(name = "diskId")String diskId,
			@PathVariable(name = "folderId")String folderId)throws Exception{
		// Creates an empty file for the current user and returns the reloaded entity.
		String id = fileService.createEmptyFile(diskId,folderId,this.getUser());
		FileEntity fileEntity = fileService.find(id);
		return success("ok", fileEntity);
	}

	@PostMapping(path = "/archive/file", produces = MediaType.APPLICATION_JSON_VALUE+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource createArchiveFile(@RequestParam String id,@RequestParam String diskId,@RequestParam String fileName,@RequestParam long longSize,@RequestParam String folderId)throws Exception{
		// All five parameters pass straight to the service; longSize is bound as a primitive long
		// and must be present.
		fileService.createArchiveFile(id,diskId,fileName,longSize,folderId);
		return success("ok", true);
	}

	@GetMapping(path = "/files/{fileId}/auto/categorys", produces = MediaType.APPLICATION_JSON_VALUE
			+ ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource listAutoCategorysByFileId(@PathVariable String fileId) throws Exception {
		Map categorys = fileService.listAutoCategorysByFileId(fileId);
		return success("ok", categorys);
	}

	/**
	 * Replaces the file's whole tag set with the given array of objects holding categoryId and
	 * categoryName.
	 */
	@PutMapping(path = "/file/categorys/paste", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource pasteCategoryToFile(@RequestBody JSONObject json)
			throws Exception {
		String fileId = json.getString("fileId");
		FileEntity fileEntity = fileService.find(fileId);
		JSONArray jsonArray = json.getJSONArray("categorys");
		// An empty array deletes every link, sets the tag text to "" and clears the JSON array.
		if(jsonArray.size()==0){
			categoryService.deleteByFileId(fileEntity.getId());
			fileEntity.setCategorys("");
			fileEntity.setCategorysJson(null);
			fileService.update(fileEntity);
		}else{
			StringBuffer categoryBuffer = new StringBuffer();
			categoryService.deleteByFileId(fileEntity.getId());
			// Links are made from categoryId as sent, with no lookup by name, while the names
			// build the tag text.
			for(Object object : jsonArray){
				JSONObject jsonObject=(JSONObject) object;
				String categoryName = (String) jsonObject.get("categoryName");
				String categoryId = (String) jsonObject.get("categoryId");
				categoryBuffer.append(categoryName).append(",");
				categoryService.insertFileCategory(fileEntity.getId(), categoryId);
			}
			// Drops the trailing comma: names A and B produce "A,B," and then "A,B".
			if(categoryBuffer.length()!=0){
				categoryBuffer.setLength(categoryBuffer.length()-1);
			}
			fileEntity.setCategorys(categoryBuffer.toString());
			// The request's array is stored as the file's tag JSON as given.
			fileEntity.setCategorysJson(jsonArray);
			fileService.update(fileEntity);
		}
		return success("ok", fileEntity);
	}
	
	@PutMapping(path = "/files/categorys/paste", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource pasteCategorysToFile(@RequestBody List<JSONObject> jsonObjects)
			throws Exception {
		// Merges tags into each listed file instead of replacing them. Unknown file ids are
		// skipped, and so is a file whose categorys array is empty.
		for(Object object : jsonObjects){
			JSONObject fileObject =  (JSONObject)object;
			String fileId = fileObject.getString("fileId");
			FileEntity fileEntity = fileService.find(fileId);
			if(fileEntity!=null){
				JSONArray categorysArray = fileObject.getJSONArray("categorys");
				JSONArray newCategorysArray = new JSONArray();
				if(categorysArray.size()!=0){
					StringBuffer categoryBuffer = new StringBuffer();
					// 先判断categorys是否存，不存在直接添加，存在再判断是否含有相同的，有相同的不添加
					String names = null;
					// When the file already has tags, the buffer starts with them plus a comma,
					// and the existing JSON array is extended.
					if (!StringUtil.isBlank(fileEntity.getCategorys())) {
						categoryBuffer = new StringBuffer(fileEntity.getCategorys()).append(",");
						names = fileEntity.getCategorys();
						newCategorysArray = fileEntity.getCategorysJson();
					}
					for (Object object2 : categorysArray) {
						JSONObject jsonObject = (JSONObject) object2;
						String categoryName = (String) jsonObject.get("categoryName");
						String categoryId = (String) jsonObject.get("categoryId");
						Boolean flag = true;
						// Each new name is compared only with the names stored before this
						// request. names is not updated inside the loop, so two equal new names in
						// one request are both added.
						if (names != null) {
							String[] categoryArr = names.split(",");
							for (int i = 0; i < categoryArr.length; i++) {
								if (categoryArr[i].equals(categoryName)) {
									flag = false;
									// continue only moves on to the next stored name; flag stays
									// false, which keeps this tag out.
									continue;
								}
							}
							if (flag == true) {
								newCategorysArray.add(object2);
								categoryBuffer.append(categoryName).append(",");
								categoryService.insertFileCategory(fileEntity.getId(), categoryId);
							}
						} else {
							newCategorysArray.add(object2);
							categoryBuffer.append(categoryName).append(",");
							categoryService.insertFileCategory(fileEntity.getId(), categoryId);
						}
					}
					// For example, stored "A,B" and new B and C give "A,B,C," and then "A,B,C";
					// only C gets a new link.
					if(categoryBuffer.length()!=0){
						categoryBuffer.setLength(categoryBuffer.length()-1);
					}
					fileEntity.setCategorys(categoryBuffer.toString());
					fileEntity.setCategorysJson(JsonTmpUtil.fromObject(newCategorysArray));
					fileService.update(fileEntity);
				}
			}
		}
		return success("ok", jsonObjects);
	}

	@GetMapping(path = "/files/userUploadFileCount", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getFileCount(String originType) throws Exception {
		String userId = this.getUser().getId();
		Integer count = this.fileService.countFilesByUserIdAndOriginId(userId, originType);
		return success("ok", count);
	}
	
	@GetMapping(path="/files/getAllUserUploadFileCount", produces = MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getAllUserUploadFileCount(@RequestParam int linesPerPage,@RequestParam int pageNo) throws Exception {
		// Paging is passed as linesPerPage, then pageNo, and the raw DataPackage is returned.
		DataPackage data = this.fileService.getAllUserUploadFileCount(linesPerPage, pageNo);
		return success("ok", data);
	}
	@DeleteMapping(path = "/files/deleteFileCategory", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteFileCategory(@RequestParam String fileId, @RequestParam String categoryName) {
		// 从文件实体的标签和标签文件关联表里删除该标签
		try {
			// Any failure in the block, such as a missing file or unknown tag name, ends in the
			// catch below as a 500 error resource.
			FileEntity fileEntity = fileService.find(fileId);
			Category category = categoryService.findCategoryByName(categoryName);
			String categoryId = category.getId();
			String categorys = fileEntity.getCategorys();
			String[] categorysStr = null;
			// A comma after the first position means a list; otherwise the whole string is one
			// name.
			if (categorys.indexOf(",") > 0) {
				categorysStr = categorys.split(",");
			} else {
				categorysStr = new String[] {categorys};
			}
			List list = Arrays.asList(categorysStr);
			List categoryList = new ArrayList(list);
			StringBuffer sbf = new StringBuffer();
			// Rebuilds the text without the removed name, with commas only between kept names. For
			// example, removing B from "A,B,C" gives "A,C".
			for (Iterator iterator = categoryList.iterator(); iterator.hasNext();) {
				String name= (String) iterator.next();
				if (name.equals(categoryName)) {
					iterator.remove();
				} else {
					if (sbf.length() != 0) {
						sbf.append(",");
					}
					sbf.append(name);
				}
			}
			fileEntity.setCategorys(sbf.toString());
			JSONArray categorysJson = fileEntity.getCategorysJson();
			// Walks the JSON array by index and removes an entry whose categoryName equals the
			// removed name.
			for (int i = 0; i < categorysJson.size(); i++) {
				JSONObject category1 = (JSONObject) categorysJson.get(i);
				String name=(String) category1.get("categoryName");
				if (name.equals(categoryName)) {
					categorysJson.remove(i);
				}
			}
			fileEntity.setCategorysJson(categorysJson);
			fileService.update(fileEntity);
			// The link row is removed only after the entity update, using the id found by name.
			categoryService.deleteByFileIdAndCategoryId(fileId, categoryId);
			return success("ok", fileEntity);
		} catch (Exception e) {
			e.printStackTrace();
			return error(500, e.getMessage(), null);
		}
	}
}
