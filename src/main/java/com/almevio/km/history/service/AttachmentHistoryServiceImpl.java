/*
 * Keeps version history for editable office attachments: each edit makes a new copy of the file on
 * disk, plus an AttachmentHistory row and a FileEntity row tied to a shared sourceId. The usual
 * order is checkOut, which copies the current file as a temporary next version, then checkIn,
 * which runs checkOut itself, marks the copy as final, recomputes its MD5 and size and renders a
 * PDF beside it. checkOutFixForOldData adds a version-1 row when a file has no history yet. Paths
 * are turned into disk locations by realPath, and a file's id is read from the file name by
 * getFileId.
 */
package com.almevio.km.history.service;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.SequenceGenerator;
import cn.myapps.common.util.StringUtil;
import cn.myapps.util.json.JsonTmpUtil;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.common.utils.MD5;
import com.almevio.km.common.utils.converter.pdf.PdfConverterUtil;
import com.almevio.km.core.file.dao.FileDAO;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.history.dao.AttachmentHistoryDAO;
import com.almevio.km.history.model.AttachmentHistory;
import com.almevio.km.user.model.KmsUser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachmentHistoryServiceImpl extends AbstractBaseService implements AttachmentHistoryService {

	/**
	 * Stores and looks up history rows by id, by sourceId and by version, and finds the latest
	 * version number for a source.
	 */
	@Autowired
	private AttachmentHistoryDAO dao;

	@Autowired
	private FileService fileService;
	
	/**
	 * Used only to read the disk id of a history's file record when building preview links.
	 */
	@Autowired
	private FileDAO fileDao;
	
	@Autowired
	private FolderService folderService;
	
	/**
	 * Hands this DAO to the inherited base service operations.
	 */
	@Override
	public IDAO getDao() {
		return dao;
	}

	@Override
	public AttachmentHistory findById(String id) throws Exception {
		return (AttachmentHistory) dao.find(id);
	}

	@Override
	public AttachmentHistory hasTmpAttachment(String attachmentId)
			throws Exception {
		return null;
	}

	@Override
	public AttachmentHistory doCreate(AttachmentHistory attachmentHistory)
			throws Exception {
		return (AttachmentHistory)dao.create(attachmentHistory); 
	}

	@Override
	public AttachmentHistory doUpdate(AttachmentHistory attachmentHistory)
			throws Exception {
		return (AttachmentHistory)dao.update(attachmentHistory);
	}

	@Override
	public void doRemove(AttachmentHistory attachmentHistory) throws Exception {
		// The row is deleted first; the disk file is only scheduled for deletion when the JVM
		// exits, so it stays readable until then.
		dao.remove(attachmentHistory.getId());
		FileUtils.forceDeleteOnExit(new File(realPath(attachmentHistory.getPath())));

		List<AttachmentHistory> historys = dao.listFileHistoryBySourceId(attachmentHistory.getSourceId());
		for (AttachmentHistory history : historys) {
			history.setSourceId(attachmentHistory.getId());
			doUpdate(history);
		}
	}

	@Override
	public String replaceAttachmentHistory(String path, String oldAttachmentId,
			String itemName, String itemValue, KmsUser user) throws Exception {
		// The new attachment's id is its file name without the extension, and it must already have
		// a history row.
		String newAttachmentId = getFileId(path);
		
		AttachmentHistory newAttachment = (AttachmentHistory) dao.find(newAttachmentId);
		
		JSONArray itemValues = JsonTmpUtil.fromObject(itemValue);
		JSONObject value = new JSONObject();  
		value.put("name", newAttachment.getTitle());
		value.put("path", newAttachment.getPath());
		value.put("userId", user.getId());
		value.put("userName", user.getName());
		value.put("size", newAttachment.getSize());
		
		boolean isExist = false;
		int index = 0;
		// The first entry whose path contains the old id as a substring is the one chosen.
		for (; index < itemValues.size(); index++) {
			JSONObject jsonObject = itemValues.getJSONObject(index);
			String _path =  jsonObject.getString("path");
			if(_path.indexOf(oldAttachmentId)>-1){
				isExist = true;
				break;
			}
		}
		if(!isExist){
			throw new RuntimeException("无法替换目标附件");
		}
		// The replaced entry is removed and the new one is appended, so it moves to the end of the
		// array rather than keeping its position.
		itemValues.remove(index);
		itemValues.add(value);
		return itemValues.toString();
	}

	@Override
	public String addAttachmentHistory(String attachmentId, String docId,
			String itemName, String itemValue, KmsUser user) throws Exception {
		// 拷贝附件 生成 AttachmentHistory实例：title: 原实例一样， path: 将 sourceId 换成新的
		AttachmentHistory source = (AttachmentHistory) dao.find(attachmentId);
		AttachmentHistory tmp = hasTmpAttachment(source.getId());
		
		if(tmp!= null){
			String tmpAttachmentStr = getTmpAttachmentStr(tmp);
			throw new RuntimeException(tmpAttachmentStr);
		}
		String sourceId = source.getId();
		String sourcePath = source.getPath();
		
		String newId = SequenceGenerator.getUUID();
		// The copy's path swaps every occurrence of the source id for the new UUID, so the source
		// id must appear in the file name.
		String newPath = sourcePath.replace(sourceId, newId);
		try {
			FileUtils.copyFile(new File(realPath(sourcePath)), new File(realPath(newPath)));
		} catch (IOException e) {
			throw new RuntimeException("复制文件出错");
		}
		
		AttachmentHistory newHis = new AttachmentHistory();
		newHis.setId(newId);
		newHis.setUserId(user.getId());
		newHis.setUserName(user.getName());
		newHis.setCreateTime(new Date());
		newHis.setTitle(source.getTitle());
		newHis.setSize(source.getSize());
		// The copy is its own source, which starts a new history chain instead of extending the
		// old one.
		newHis.setSourceId(newId);
		newHis.setPath(newPath);
		newHis.setTmp(false);
		doCreate(newHis);

		// 更新附件为 新生成的AttachmentHistory
		JSONArray itemValues = JsonTmpUtil.fromObject(itemValue);
		JSONObject value = new JSONObject();  
		value.put("name", newHis.getTitle());
		value.put("path", newHis.getPath());
		
		
		itemValues.add(value);
		return itemValues.toString();
	}

	@Override
	public List<AttachmentHistory> listAttachmentHistoryBySourceId(
			String attachmentId) throws Exception
	{
		return dao.listFileHistoryBySourceId(attachmentId);
	}

	@Override
	public JSONArray listAttachmentHistoryBySourceIdWithAuthority(String path, KmsUser user,String webRoot) throws Exception {
		String attachmentId = getFileId(path);
		AttachmentHistory his = findById(attachmentId);
		List<AttachmentHistory> list ;
		// 字段上传未被修改的附件 返回值
		if(his == null){
			// Without a row for this id, the id is tried directly as a sourceId; if nothing
			// matches, null is returned.
			list = listAttachmentHistoryBySourceId(attachmentId);
			if(list.isEmpty()){
				return null;	
			}
		}else{
			list = listAttachmentHistoryBySourceId(his.getSourceId());
		}
			
		boolean editAble = false;
		try {
			// When his is null this call throws inside the try, so editAble stays false and no
			// entry gets edit or delete.
			if(his.getUserId().equals(user.getId())){
				editAble = true;
 			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray result = new JSONArray();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int index = 0; index < list.size(); index++) {
			AttachmentHistory history = list.get(index);
			// Entries are numbered from the list size downward: with three entries, index 0 gets
			// version 3 and index 2 gets version 1.
			history.setVersion(list.size() - index);
			
			JSONArray operations = new JSONArray();
			//所有的版本都可以 预览
			operations.add("preview");
			// history.userId == user.id 编辑 删除
			if(editAble && history.getUserId().equals(user.getId()) && index==0){
				operations.add("edit");
				operations.add("delete");
			}
			
			//预览路径
			FileEntity file = (FileEntity) fileDao.find(history.getId());
			String oldPath = history.getPath();
			// The preview id is the file name without its extension, so "/uploads/kms/d/abc.docx"
			// gives "abc".
			String fileId = oldPath.substring(oldPath.lastIndexOf("/")+1,oldPath.lastIndexOf("."));
			String pdfPath =  webRoot + "/kms/asset/preview/preview.html#diskId="+file.getDiskId()+"&fileId="+fileId+"&collected=0";
			history.setPath(pdfPath);
			
			JSONObject json = new JSONObject();
			json.put("id", history.getId());
			json.put("md5", history.getMd5());
			json.put("path", history.getPath());
			json.put("size", history.getSize());
			json.put("sourceId", history.getSourceId());
			json.put("title", history.getTitle());
			json.put("tmp", history.isTmp());
			json.put("userId", history.getUserId());
			json.put("userName", history.getUserName());
			json.put("version", history.getVersion());
			json.put("createTime", formatter.format(history.getCreateTime()) );
			
			result.add(json);
		}
		
		if(result.isEmpty()){
			return null;
		}
		return result;
	}

	/**
	 * 创建附件历史
	 */
	@Override
	public AttachmentHistory checkOut(String name, String path, KmsUser user) throws Exception {
		String sourceId = getFileId(path);
		String fileType = getFileType(path);
		// getFileId returns null when the path has no usable name or extension, which makes this
		// check fail.
		if(StringUtil.isBlank(sourceId)){
			throw new RuntimeException("文件Id为空，无法获取指定文件");
		}
		if(StringUtil.isBlank(fileType)){
			throw new RuntimeException("文件类型为空，无法获取指定文件");
		}
		if(!hasAttachmentHistory(fileType)){
			throw new RuntimeException("该文件类型无法创建历史附件");
		}
		AttachmentHistory source  = findById(sourceId);
		//	这个方法是修改正常版文件时保存之前的文件需要判断 数据库 sourceid的文件是否存在, 如果不存在则先创建版本1的历史 AttachmentHistory	
		if(source==null){
			source = checkOutFixForOldData(name, path, true, user);
		}

		String sourceRealPath = realPath(path);

		// 创建该文件的历史 (生成 history表数据,以及生成一个新的实际文件) {暂时创建tmp文件, 保存是会判断处理}
		String newAttachmentId = SequenceGenerator.getUUID();
		// The replacement runs on the full disk path, so every occurrence of the source id there
		// is replaced, not just the file name.
		String newAttachmentPath = sourceRealPath.replace(sourceId, newAttachmentId);
		// 复制源文件
		FileUtils.copyFile(new File(sourceRealPath), new File(newAttachmentPath));

		// The version is counted per sourceId, so a history copied from version 2 becomes 3 when
		// the source reports 2 as latest.
		int version = dao.getLatestVersionBySourceId(source.getSourceId());
		
		AttachmentHistory history = new AttachmentHistory();
		history.setId(newAttachmentId);
		history.setUserId(user.getId());
		history.setUserName(user.getName());
		history.setCreateTime(new Date());
		history.setTitle(name);
		history.setSize(String.valueOf(new File(newAttachmentPath).length()));
		history.setSourceId(source.getSourceId());
		// The stored path keeps the caller's form (with or without the uploads prefix) and only
		// the id is replaced.
		history.setPath(path.replace(sourceId, newAttachmentId));
		history.setTmp(true);
		history.setVersion(version+1);			// 版本加1
		String md5 = MD5.getMD5(new File(newAttachmentPath));
		history.setMd5(md5);
		history = doCreate(history);
		
		// 在file表中也生成一条记录 attachmentId为 history中的id
		FileEntity historyFile = (FileEntity) fileService.find(sourceId);
		historyFile.setId(newAttachmentId);
		String url = historyFile.getUrl().replace(sourceId, newAttachmentId);
		historyFile.setUrl(url);
		historyFile.setCategorys("");
		fileService.create(historyFile);
		//更新该文件所在的文档的最后更新时间
		folderService.updateLastModifyDate(historyFile.getFolderId(),historyFile.getCreateDate());
		
		return history;
	}
	
	/**
	 * 创建版本号为1的附件历史
	 */
	@Override
	public AttachmentHistory checkOutFixForOldData(String name, String path, boolean tmp,KmsUser user)
			throws Exception {
		String sourceId = getFileId(path);
		String fileType = getFileType(path);
		if(StringUtil.isBlank(sourceId)){
			throw new RuntimeException("文件Id为空，无法获取指定文件");
		}
		if(StringUtil.isBlank(fileType)){
			throw new RuntimeException("文件类型为空，无法获取指定文件");
		}
		if(!hasAttachmentHistory(fileType)){
			throw new RuntimeException("该文件类型无法创建历史附件");
		}
		String sourceRealPath = realPath(path);
		File file = new File(sourceRealPath);
		AttachmentHistory history = new AttachmentHistory();
		// Id and sourceId are both the file's own id, which makes this row the root of its chain.
		history.setId(sourceId);
		history.setUserId(user.getId());
		history.setUserName(user.getName());
		history.setCreateTime(new Date());
		history.setTitle(name);
		history.setSize(String.valueOf(file.length()));
		history.setSourceId(sourceId);
		history.setPath(path);
		history.setTmp(tmp);
		history.setVersion(1);			// 版本 1
		String md5 = MD5.getMD5(file);
		history.setMd5(md5);
		history = doCreate(history);
		
		return history;
	}

	@Override
	public String checkIn(String path, String attachmentId, String itemName, String itemValue,KmsUser user) throws Exception {
		String sourceId = getFileId(path);
		if(StringUtil.isBlank(sourceId)){
			throw new RuntimeException("文件Id为空，无法获取指定文件");
		}
		AttachmentHistory attachmentHistory = findById(sourceId);
		// The title comes from the history row when one exists, otherwise from the file record's
		// name, and checkOut then creates the new temporary version.
		AttachmentHistory source = checkOut(attachmentHistory == null ? ((FileEntity) fileService.find(sourceId)).getName() : attachmentHistory.getTitle(),path,user);
		
		File file = new File(realPath(source.getPath()));
		if(!file.exists()){
			throw new RuntimeException("无法获取附件历史");
		}
		String result = null;
		try {
		// 修改 是否temp 为false 
			String md5 = MD5.getMD5(file);
			
			// Clearing the temporary flag is what turns the checked-out copy into a finished
			// version.
			source.setTmp(false);
			source.setSize(String.valueOf(file.length()));
			source.setCreateTime(new Date());
			source.setMd5(md5);
			doUpdate(source);
			
			String oldPath = source.getPath();
			// Paths stored without the uploads prefix get it added, so "d/abc.docx" becomes
			// "/uploads/kms/d/abc.docx".
			if(oldPath.indexOf("uploads/kms") < 0){
				oldPath = "/uploads/kms/"+oldPath;
			}
			String fileId = oldPath.substring(oldPath.lastIndexOf("/")+1,oldPath.lastIndexOf("."));
			String basePath = oldPath.substring(0, oldPath.lastIndexOf("/")+1);
			// The PDF sits in a PDF subfolder beside the file: "/uploads/kms/d/abc.docx" gives
			// "/uploads/kms/d/PDF/abc.pdf".
			String pdfPath = basePath + "PDF/" + fileId + ".pdf";
					
			// pdf 转换
			String createPdfPath = source.getPath().substring(0,source.getPath().length());
			File docHistoryFile = new File(realPath(createPdfPath));
			File pdfHistoryFile = new File(realPath(pdfPath));
			// An existing PDF is deleted and recreated empty before the converter writes to it.
			if(pdfHistoryFile.exists()){
				pdfHistoryFile.delete();
				pdfHistoryFile.createNewFile();
			}
			PdfConverterUtil.document2pdf(docHistoryFile,pdfHistoryFile);			
		} catch (Exception e) {
			// If the MD5 or the conversion fails, the version is still saved as non-temporary, and
			// the error is only printed.
			source.setTmp(false);
			doUpdate(source);
			e.printStackTrace();	
		}
		
		return result;
	}

	/**
	 * 附件在磁盘上的绝对路径：PropertyUtil.getPath()/uploads/kms/<p>，p 可带或不带 /uploads/kms 前缀
	 */
	private String realPath(String p) {
		// Either prefix form is removed once, so "/uploads/kms/d/a.doc" and "uploads/kms/d/a.doc"
		// both become "/d/a.doc" here.
		if (p.startsWith("/uploads/kms")) {
			p = p.substring("/uploads/kms".length());
		} else if (p.startsWith("uploads/kms")) {
			p = p.substring("uploads/kms".length());
		}
		// Every leading slash is removed so the path joins the base folder with exactly one slash.
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return PropertyUtil.getPath() + FileUtil.UPLOAD_FOLDER_PATH + "/" + p;
	}

	/**
	 * 获取文件ID
	 * @param path
	 * @return
	 */
	private String getFileId(String path) {
		try {
			// With no slash, pathIndex is -1 and the name starts at 0; a missing dot, or a dot
			// before the last slash, makes substring throw, so the method returns null.
			int pathIndex = path.lastIndexOf("/");
			int dotIndex = path.lastIndexOf(".");
			String fileId = path.substring(pathIndex+1, dotIndex);
			return fileId;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * 获取文件类型
	 * @param path
	 * @return
	 */
	private String getFileType(String path) {
		try {
			int dotIndex = path.lastIndexOf(".");
			// Without a dot, dotIndex is -1 and the whole path is returned as the type.
			String fileType = path.substring(dotIndex+1);
			return fileType;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	private String getTmpAttachmentStr(AttachmentHistory history) {
		StringBuffer result = new StringBuffer();
		result.append("该附件正在被")
		.append(history.getUserName())
		.append("编辑...");
		// The message is thrown rather than returned, so this method never completes normally.
		throw new RuntimeException(result.toString());
	}

	@Override
	public AttachmentHistory findByVersionAndSourceId(int version, String sourceId)
			throws Exception {
		return dao.findByVersionAndSourceId(version, sourceId);
	}

	private boolean hasAttachmentHistory(String format)
	{
		// The check ignores case, so "DOCX" passes; only doc, docx, xls and xlsx files get
		// history.
		format = format.toLowerCase();
		if(format.equals("doc") || format.equals("docx") || format.equals("xls") || format.equals("xlsx"))
			return true;
		else 
			return false;
	}

	/**
	 * Leaves all temporary-row cleanup to the DAO; the service adds nothing.
	 */
	@Override
	public void clearTmp() throws Exception {
		dao.clearTmp();
	}

}
