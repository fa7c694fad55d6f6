/*
 * HTTP endpoints under /api for downloading one file, downloading several files and folders as a
 * single response, and fetching file metadata for preview. Each endpoint checks privileges before
 * any output and throws ForbiddenException when they are denied. Objects on disks of type 9 pass
 * regardless of privilege. The single-file download prepares a script runner with the user, file,
 * department and disk, asks WatermarkService for watermark text, and streams either a generated
 * PDF or the stored file. The multi-item endpoint either reuses that single-file path or hands
 * everything to FileService, and getFileNameCoding adapts the attachment file name to the browser.
 */
package com.almevio.km.core.file.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.ForbiddenException;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.department.model.Department;
import com.almevio.km.department.service.DepartmentService;
import com.almevio.km.macro.runner.KmsJavaScriptFactory;
import com.almevio.km.macro.runner.KmsRunner;
import com.almevio.km.permission.privilege.service.PrivilegeService;
import com.almevio.km.watermark.service.WatermarkService;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * 文件下载
 * 
 */

@Controller
@RequestMapping("/api")
public class FileDownloadController extends AbstractBaseController {

    @Autowired
    FileService fileService;
    @Autowired
    FolderService folderService;
    @Autowired
    private PrivilegeService privilegeService;

    @Autowired
    private WatermarkService watermarkService;

    @Autowired
    private DepartmentService departmentService;

    @Autowired
    private DiskService diskService;

    /**
     * watermarkString has no annotation, so Spring binds it from a request parameter of the same
     * name; it stays null when absent.
     */
    @RequestMapping("/kms/download/{fileId}")
    public void download(@PathVariable(name = "fileId") String fileId,
                    String watermarkString,
                    HttpServletResponse response) throws Exception {

        // Wraps the single id so isPrivilege can check it, and passes null for folders so the
        // folder check is skipped.
        String[] fileIds = { fileId };
        boolean flag = this.isPrivilege(null, fileIds);// 验证权限
        if (!flag) {
            throw new ForbiddenException("权限不足，下载文件失败");
        }
        try {
            FileEntity fileEntity = fileService.find(fileId);
            // An unknown file id writes nothing and throws nothing, leaving the response body
            // empty.
            if (fileEntity != null) {
                // 初始化宏脚本参数
                KmsRunner runner = KmsJavaScriptFactory.getInstance(request.getRequestedSessionId());
                Department department =
                                departmentService.find(this.getUser().getDefaultDepartment());
                Disk disk = diskService.find(fileEntity.getDiskId());
                runner.initBSFManager(getUser(), fileEntity, department, disk);
                // 根据规则设置水印
                String watermarkContent = watermarkService.getWatermarkContent(
                                fileEntity.getCreator(), this.getUser().getName(), runner,
                                "download");

                // 如果指定了水印内容，必须带有水印下载到本地
                if (!StringUtil.isBlank(watermarkString)) {
                    // Caller-supplied text overrides the rule result even when the rule produced
                    // none, which forces the PDF branch.
                    watermarkContent = watermarkString;
                }
                if (!StringUtil.isBlank(watermarkContent)) {
                    // 生成水印PDF文件
                    File file = watermarkService.generatedWatermarkPdf(fileEntity, watermarkContent);

                    String fileName = fileEntity.getName();
                    // Strips only the last extension: "report.v2.docx" becomes "report.v2.pdf",
                    // and "README" becomes "README.pdf".
                    int dotIndex = fileName.lastIndexOf(".");
                    String pdfFileName =
                                    (dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName)
                                                    + ".pdf";
                    // The force-download content type together with an attachment disposition
                    // makes the browser save the file instead of displaying it.
                    response.setContentType("application/force-download");
                    String name = getFileNameCoding(pdfFileName);
                    response.addHeader("Content-Disposition", "attachment;fileName="
                                    + name);
                    // Streams the generated watermarked PDF rather than the stored original.
                    fileService.download(file, response.getOutputStream());
                }
                else {

                    // 处理中文文件名
                    String name = getFileNameCoding(fileEntity.getName());
                    response.setContentType("application/force-download");
                    response.addHeader("Content-Disposition", "attachment;fileName="
                                    + name);
                    // Without any watermark, the original file is streamed through the FileEntity
                    // overload.
                    fileService.download(fileEntity, response.getOutputStream());
                }
            }
        } catch (Exception e) {
            // Prints the stack trace, then rethrows, so the error still reaches the caller.
            e.printStackTrace();
            throw e;
        }
    }

	private String getFileNameCoding(String fileName) throws UnsupportedEncodingException {
		String name = null;
		// When the upper-cased User-Agent has "EDGE" at an index above zero, the name is
		// URL-encoded UTF-8. Otherwise the name's UTF-8 bytes are reinterpreted as ISO-8859-1, so
		// the header carries the raw UTF-8 bytes; for example, each Chinese character becomes
		// three Latin-1 characters.
		if (request.getHeader("User-Agent").toUpperCase().indexOf("EDGE")>0) {
			name = URLEncoder.encode(fileName, "UTF-8");
		} else {
			name = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
		}
		return name;
	}


    /**
     * 下载目录或文件
     * 
     * @param folderIds
     * @param fileIds
     * @param response
     * @throws Exception
     */
    @RequestMapping("/kms/downloads")
    public void downloads(
                    @RequestParam(name = "folderIds") String[] folderIds,
                    @RequestParam(name = "fileIds") String[] fileIds,
                    HttpServletResponse response) throws Exception {
        // Every folder and file is checked before any output is written.
        boolean flag = this.isPrivilege(folderIds, fileIds);
        if (!flag) {
            throw new ForbiddenException("权限不足，下载文件失败");
        }
        // 如果只有一个文件则直接下载文件
        if (folderIds.length == 0 && fileIds.length == 1) {
            // A lone file reuses download, which runs the privilege check again and lets the
            // watermark rules decide, since watermarkString is null here.
            download(fileIds[0], null, response);
        }

        else if (folderIds.length > 0 || fileIds.length > 0) {
            // Reached only when at least one id was given, so two empty arrays produce an empty
            // response. The archive name is the current time as yyyyMMddHHmmss followed by .zip.
            try {
                // 设置压缩包文件名
                String fileName =
                                new SimpleDateFormat("yyyyMMddHHmmss")
                                                .format(new Date()) + ".zip";
                response.setContentType("application/force-download");
                // 处理中文文件名
                response.addHeader("Content-Disposition",
                                "attachment;fileName=" + new String(fileName.getBytes("UTF-8"),
                                                "iso-8859-1"));

                OutputStream outputStream = response.getOutputStream();
                // Both id lists and the response stream go to FileService, which produces the
                // body.
                fileService.downloads(folderIds, fileIds, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * 提供给文件预览的接口
     * 
     * @param fileId 文件ID
     * @return fileObject
     * @throws Exception
     */
    @RequestMapping(path = "/kms/disks/files/{fileId}/preview", produces = "application/json;charset=UTF-8", method = RequestMethod.GET)
    @ResponseBody
    public FileObject getFilePreviewByFileId(@PathVariable String fileId) throws Exception {
        // A missing file is returned as null without any privilege check.
        FileObject file = fileService.findByFileObjectId(fileId);
        // Uses operation code 2. Access is refused only when the privilege is missing and the
        // file's disk is not type 9, and the disk lookup runs only after the privilege has failed.
        if (file != null && !privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId, String.valueOf(2), getUser())
                        && ((Disk) diskService.find(file.getDiskId())).getType() != 9) {// 自定义网盘同预览
            throw new ForbiddenException("权限不足，预览文件失败");
        }

        return file;
    }

    /**
     * 判断是否有权限
     * 
     * @param folderIds
     * @param fileIds
     * @return
     * @throws Exception
     */
    public boolean isPrivilege(String[] folderIds, String[] fileIds) throws Exception {
        // Starts true; the first denied id sets false and stops the loop. Null arrays are skipped,
        // and empty arrays leave the result true.
        boolean isPrivilege = true;
        // 验证目录权限
        if (isPrivilege && folderIds != null) {
            for (String folderId : folderIds) {
                // Operation code 1 is checked for each folder. On failure the disk type is read
                // through the folder's diskId, so a type 9 disk lets the folder through.
                if (!privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(folderId,
                                String.valueOf(1), getUser())
                                && ((Disk) diskService.find(((FolderEntity) folderService.find(folderId)).getDiskId())).getType() != 9) {// 自定义网盘同 downloadAble
                    isPrivilege = false;
                    break;
                }
            }
        }
        // 验证文件权限
        if (isPrivilege && fileIds != null) {
            for (String fileId : fileIds) {
                // Files follow the same rule, with the disk reached through the file entity's
                // diskId.
                if (!privilegeService.isPrivilegedByResourceIdAndUserIdAndOperation(fileId,
                                String.valueOf(1), getUser())
                                && ((Disk) diskService.find(((FileEntity) fileService.find(fileId)).getDiskId())).getType() != 9) {
                    isPrivilege = false;
                    break;
                }
            }
        }
        // For example, an allowed folder plus one denied file on a type 1 disk returns false.
        return isPrivilege;
    }

}
