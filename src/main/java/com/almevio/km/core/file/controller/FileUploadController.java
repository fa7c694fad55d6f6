/*
 * Spring REST controller that takes multipart uploads, either as loose files into one folder or as
 * a folder upload whose relative paths are rebuilt as a folder tree. Each file is written under
 * the configured base path in a disk-id/year-month directory with a UUID name, recorded as a
 * FileEntity through FileService, and its name without extension is passed to KnowledgeMapEngine.
 * For folder uploads, a map from a cumulative relative path such as "a/b/" to a folder id is
 * shared by the folder helpers and the file loop, so folders are created before each file looks up
 * its parent. Both endpoints return the auto categories found for each stored file.
 */
package com.almevio.km.core.file.controller;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.history.service.AttachmentHistoryService;
import com.almevio.km.knowledge.engine.KnowledgeMapEngine;
import com.almevio.km.search.engine.SearchEngine;
import com.almevio.km.user.model.KmsUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.MissingServletRequestPartException;

/**
 * 文件上传
 */
@RestController("KmFileUploadController")
@RequestMapping("/api")
public class FileUploadController extends AbstractBaseController {

	/**
	 * The yyyyMM pattern puts stored files in one directory per month, named by the six-digit year
	 * and month.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMM");

	@Autowired
	FolderService folderService;
	
	@Autowired
	AttachmentHistoryService attachmentHistoryService;
	
	@Autowired
	FileService fileService;
	
	@Autowired
    private SearchEngine searchEngine;


	/**
	 * Stores every part in the single folder folderId and returns one auto-category map per stored
	 * file, in upload order.
	 */
	@RequestMapping(value = "/kms/upload", method = RequestMethod.POST)
	public Resource upload(@RequestParam(name = "folderId") String folderId,
			@RequestParam(name = "diskId") String diskId,
			@RequestParam("files") MultipartFile[] multipartFiles, @RequestParam(required = false) String category)
			throws MissingServletRequestPartException {
		List<String> fileIds = new ArrayList<>();
		List<Map> autoCategoryList = new ArrayList<>();
       List categoryList = null;

		// A blank folderId or an empty files array is rejected before anything is written.
		if (!StringUtils.isBlank(folderId) && multipartFiles.length > 0) {
			try {

				KmsUser user = getUser();
				FolderEntity folder = folderService.find(folderId);
				for (int i = 0; i < multipartFiles.length; i++) {
					MultipartFile multipartFile = multipartFiles[i];

					String id = java.util.UUID.randomUUID().toString();
					long size = multipartFile.getSize();
					// The extension is the text after the last dot, so "report.v2.pdf" gives
					// "pdf", and a name with no dot gives the whole name, because lastIndexOf
					// returns -1. The database url is diskId/yyyyMM/uuid.ext, relative to
					// base/uploads/kms.
					String originalFilename = multipartFile.getOriginalFilename();
					//获取文件后缀
					String extensions = originalFilename.substring(originalFilename.lastIndexOf(".") + 1);
					// 文件存入磁盘的相对路径
					String path = folder.getDiskId() + "/" + DATE_FORMAT.format(new Date());
					//文件存入数据库的路径，与uploadFile不同
					String url = path + "/" + id + "." + extensions;
					// 文件存入磁盘的路径
					String uploadPath = PropertyUtil.getPath() + "/uploads/kms/" + path;
					//文件存入磁盘的路径+文件名的完整路径
					String uploadFile = FileUtil.inFolder(uploadPath, uploadPath + "/" + id + "." + extensions);
					// The month directory may not exist yet, so it is created along with any
					// missing parents before the file is written.
					File dir = new File(uploadPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					File f = new File(uploadFile);
					f.createNewFile();
					multipartFile.transferTo(f);

					//文件名
					String renameFileName = originalFilename;
					//重复处理
					renameFileName = fileService.renameFileNameByRepeatFile(renameFileName, folderId);

					// The record id is the same UUID as the disk file name, which ties the url to
					// this row.
					FileEntity file = new FileEntity();
					file.setId(id);
					file.setName(renameFileName);
					file.setType(extensions);
					file.setFolderId(folderId);
					file.setSize(size);
					file.setDiskId(diskId);
					file.setCreator(user.getName());
					file.setCreatorId(user.getId());
					file.setCreateDate(new Date());
					// The path is the folder's own path plus its id, so it lists the ancestor
					// folder ids of the file.
					file.setPath(folder.getPath() + "/" + folderId);
					file.setUrl(url);
					file.setDiskId(diskId);
					file.setOriginType(FileEntity.ORIGIN_TYPE_UPLOAD);
					file.setLastModifyDate(new Date());
					file.setCategorys(category);
					fileService.create(file);
					folderService.updateLastModifyDate(file.getFolderId(), file.getCreateDate());
					Map categoryMap = fileService.listAutoCategorysByFileId(file.getId());
					autoCategoryList.add(categoryMap);
					fileIds.add(file.getId());
					categoryList = new ArrayList<>();
					categoryList.add(categoryMap);

					try {
						// A stored name with no dot makes this substring throw, and the catch
						// below only prints it, so the upload still succeeds without the map index
						// entry.
						String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
						KnowledgeMapEngine.addIndex(fileName, file.getUrl());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the loop, including on a later file, ends the request with this
				// error instead of the success response.
				throw new HttpMessageNotWritableException("文件写入失败");
			}
		} else {
			throw new MissingServletRequestPartException("文件为空");
		}
		return success("ok", autoCategoryList);
	}

	  /**
	   * Recreates the uploaded directory tree under folderId. The first pass builds the deepest
	   * path, and the second pass creates any other missing folders and stores each file in its
	   * folder.
	   */
	  @RequestMapping(value = "/kms/folder/upload", method = RequestMethod.POST)
	  public Resource uploadFolder(@RequestParam(name = "folderId") String folderId, @RequestParam(name = "diskId") String diskId, 
			  	@RequestParam("files") MultipartFile[] multipartFiles,@RequestParam(name = "filesPath") List<String> filesPath) 
			  			throws MissingServletRequestPartException {
		    List<String> fileIds = new ArrayList<String>();
			List<Map> autoCategoryList = new ArrayList<>();
		       List categoryList = null;
			String copyFolderId = "";
		    if ((!StringUtils.isBlank(folderId)) && (multipartFiles.length > 0))
		    {
			      try
			      {
						copyFolderId = folderId;
			    	  KmsUser user = getUser();

						String longgestName = "";
						Map<String, String> map = new HashMap();
						// Pass one only looks for the path with the most slashes; nothing is
						// written yet.
						for (int i = 0; i < multipartFiles.length; i++) {
							MultipartFile multipartFile = multipartFiles[i];
							String fileAllName = multipartFile.getOriginalFilename();
							//文件名不含路径时，取filesPath中的相对路径
							if(!fileAllName.contains("/")) {
								// filesPath is matched to files by index, and substring(1) drops
								// its first character, so "/a/b/c.txt" becomes "a/b/c.txt".
								fileAllName = filesPath.get(i).substring(1);
							}
							longgestName = getLongestName(longgestName, fileAllName);
						}
						if (longgestName.equals(""))
						{
                            // Because this throw is inside the try, the catch below turns it into
                            // the write-failure exception.
                            throw new MissingServletRequestPartException("文件为空");
						}
						String[] longgestFolderNames = longgestName.split("/");
						String folderNameKey = "";
						// Every segment but the last, which is the file name, becomes a folder.
						// For "a/b/c.txt", folder a is created under folderId and b under a, the
						// map becomes {"a/": id of a, "a/b/": id of b}, and copyFolderId ends as
						// the id of b.
						for (int i = 0;  i < longgestFolderNames.length; i++)
						{
							if (i != longgestFolderNames.length - 1)
							{
								FolderEntity folder = createFolder(diskId, copyFolderId, longgestFolderNames[i], user);
								folderNameKey += folder.getName() + "/";
								copyFolderId = folder.getId();
								map.put(folderNameKey, copyFolderId);
							}
						}

			    	  
			        for (int i = 0; i < multipartFiles.length; i++)
			        {
			          MultipartFile multipartFile = multipartFiles[i];
			          // Percent signs are removed and only the part after the last slash is kept
			          // as the stored name, so "a/b/x%1.txt" becomes "x1.txt".
			          String originalFilename = multipartFile.getOriginalFilename().replaceAll("%", "");
			          originalFilename = originalFilename.substring(originalFilename.lastIndexOf("/")+1, originalFilename.length());
			          String fileAllName = multipartFile.getOriginalFilename();
						System.out.println("fileAllName->"+fileAllName);
						System.out.println("fileName->"+originalFilename);


					  // An empty name makes charAt throw, which the outer catch turns into the
					  // write-failure error.
					  char firstChar = originalFilename.charAt(0);
					  //跳过以~开头的文件
					  if(firstChar != '~')
					  {
					  if(!fileAllName.contains("/")) {
						  fileAllName = filesPath.get(i).substring(1);
					  }
							  // This adds folders missing from the map for this file's path, so
							  // "a/d/e.txt" creates d under a when only the "a/b/" chain exists.
							  createOtherFolder(fileAllName,diskId,map,user);
							// "a/d/e.txt" gives the key "a/d/", which now maps to the id of d.
							String theFolderName = getFolderStr(fileAllName);
							String theFolderId = map.get(theFolderName);



							FolderEntity folder = this.folderService.find(theFolderId);
							  

			            String id = UUID.randomUUID().toString();

			            long size = multipartFile.getSize();
			            
			            String extensions = originalFilename.substring(originalFilename.lastIndexOf(".") + 1);

			            String path = folder.getDiskId() + "/" + DATE_FORMAT.format(new Date());

			            String url = path + "/" + id + "." + extensions;

			            String uploadPath = PropertyUtil.getPath() + "/uploads/kms/" + path;

			            String uploadFile = FileUtil.inFolder(uploadPath, uploadPath + "/" + id + "." + extensions);

			            File dir = new File(uploadPath);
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
			            file.setPath(folder.getPath() + "/" + theFolderId);
			            file.setUrl(url);
			            file.setDiskId(diskId);
			            file.setOriginType(FileEntity.ORIGIN_TYPE_UPLOAD);
			            file.setLastModifyDate(new Date());
			            // Unlike upload, the name is not passed through
			            // renameFileNameByRepeatFile, no category from the request is set, and the
			            // folder's last-modify date is not updated.
			            this.fileService.onlyCreateAndAddTask(file);
						  Map categoryMap = fileService.listAutoCategorysByFileId(file.getId());
						  autoCategoryList.add(categoryMap);
			            fileIds.add(file.getId());
						  categoryList = new ArrayList<>();
						  categoryList.add(categoryMap);
			            try {
						String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
						KnowledgeMapEngine.addIndex(fileName, file.getUrl());
						} catch (Exception e) {
						e.printStackTrace();
					}

					  }

			        }
			      }
			      catch (Exception e)
			      {
			        e.printStackTrace();
			        throw new HttpMessageNotWritableException("文件写入失败");
			      }

					try {
                        // The search index is rebuilt once after all files are stored. A failure
                        // here is only printed and does not affect the response.
                        this.searchEngine.onlyBuildIndex();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Map data = new HashMap();
					data.put("msg", "上传成功");
					// The returned id is the deepest folder on the longest path, or folderId
					// itself if that path had no folder segments.
					data.put("id", copyFolderId);
					data.put("autoCategoryList", autoCategoryList);
			        return success("ok", data);
			    }
		    else
			    {
				      throw new MissingServletRequestPartException("文件为空");
			    }
			    
	  }

	/**
	 * Saves a plain folder (type 0) under the folder with id folderId and returns the entity that
	 * folderService.create gives back.
	 */
	private FolderEntity createFolder(String diskId, String folderId, String name, KmsUser user)
			throws Exception {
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
		FolderEntity parentFolder = this.folderService.find(folderId);
		String path = null;
		// A parent of type 2 starts a new path with just its id. Any other parent appends its id
		// to its own path, so parent path "r" with id "p" gives "r/p".
		if (parentFolder.getType() == 2) {
			path = parentFolder.getId();
		} else {
			path = parentFolder.getPath() + "/" + parentFolder.getId();
		}
		folderEntity.setPath(path);
		FolderEntity folderEn = (FolderEntity) folderService.create(folderEntity);
		return folderEn;
	}

	/**
	 * 判断哪个路径层级更深
	 */
	private String getLongestName(String name, String otherName) {
		// Depth is the number of slashes. A tie returns otherName, so among equally deep paths the
		// later one wins.
		int countName = countFlagOfStr(name);
		int countOtherName = countFlagOfStr(otherName);
		if (countName > countOtherName)
		{
			return name;
		}
		return otherName;
	}
	/**
	 * 计算路径名中'/'的个数
	 */
	private int countFlagOfStr(String str) {
		int num = 0;
		for (int i = 0;  i < str.length(); i++) {
			if (str.charAt(i) == '/')
			{
				num++;
			}
		}
		return num;
	}


	/**
	 * 创建中间文件夹
	 */
	private void createOtherFolder(String fileAllName, String diskId, Map<String, String> map, KmsUser user)
			throws Exception {
		// Walks the folder segments of one file path, building keys such as "a/", then "a/b/". A
		// key already in the map is reused, and a missing one is created under the folder of the
		// previous key and then added.
		String[] folders = fileAllName.split("/");
		String otherFolderId = "";
		String folderNameKey = "";
		String flagKey = "";
		for (int j = 0;  j < folders.length; j++) {
			if(j!=folders.length-1){
				flagKey = folderNameKey + folders[j]+"/";
				if (map.containsKey(flagKey)){//该层文件夹已存在
					folderNameKey = folderNameKey + folders[j]+"/";
				}else {
					// For the first segment the previous key is the empty string.
					otherFolderId = map.get(folderNameKey);//上级文件夹id

					FolderEntity folder = createFolder(diskId,otherFolderId,folders[j],user);
					folderNameKey = folderNameKey + folders[j]+"/";
					otherFolderId = folder.getId();
					map.put(folderNameKey,otherFolderId);//新建文件夹的id
				}
			}
		}

	}
	/**
	 * 获取路径下的文件夹路径，不要文件名
	 */
	private String getFolderStr(String name) {
		// Keeps everything up to and including the last slash, so "a/b/c.txt" gives "a/b/" and a
		// name with no slash gives "".
		String folderName = name.substring(0, name.lastIndexOf("/") + 1);
		return folderName;
	}
  
	 
}
