/*
 * Exposes REST endpoints under /api/kms to read and save the watermark settings, to compute the
 * watermark text for a file and the current user, and to build a watermarked PDF copy. The content
 * and PDF endpoints follow the same steps in order. They load the file entity, fetch a script
 * runner by the requested session id, and load the user's default department and the file's disk.
 * They then initialise the runner with these and ask the service for text, passing the file's
 * creator and the user's name. The PDF endpoint then returns the new file's path relative to
 * PropertyUtil.getPath().
 */
package com.almevio.km.watermark.controller;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.ResourceNotFoundException;
import com.almevio.km.common.utils.JacksonUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.department.model.Department;
import com.almevio.km.department.service.DepartmentService;
import com.almevio.km.macro.runner.KmsJavaScriptFactory;
import com.almevio.km.macro.runner.KmsRunner;
import com.almevio.km.watermark.WatermarkConfig;
import com.almevio.km.watermark.service.WatermarkService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/api/kms"})
public class WatermarkController extends AbstractBaseController {

    @Autowired
    private WatermarkService watermarkService;

    @Autowired
    private FileService fileService;

    @Autowired
    private DepartmentService departmentService;

    @Autowired
    private DiskService diskService;

    // Returns the stored settings; the service writes a default config file first if none exists.
    @GetMapping(value = {"/watermark/config"})
    public Resource getKmsWaterConfig() throws Exception {
        WatermarkConfig watermarkConfig = watermarkService.getWatermarkConfig();
        return success("ok", watermarkConfig);
    }

    // type names the action (preview, download or print) whose switch gates the text; a blank or
    // other value skips that gate. initBSFManager must run before getWatermarkContent, because
    // custom mode runs its script in this runner.
    @GetMapping(value = {"/watermark/content"})
    public Resource getKmsWaterConfigContent(@RequestParam String fileId, String type) throws Exception {
        FileEntity entity = fileService.find(fileId);
        KmsRunner runner = KmsJavaScriptFactory.getInstance(request.getRequestedSessionId());
        Department department = departmentService.find(getUser().getDefaultDepartment());
        Disk disk = diskService.find(entity.getDiskId());
        runner.initBSFManager(getUser(), entity, department, disk);
        String watermarkContent = watermarkService.getWatermarkContent(entity.getCreator(), getUser().getName(), runner, type);
        return success("ok", watermarkContent);
    }

    // Replaces the whole stored config with the request body, wrapped in a one-element array so
    // the service's get(0) reads it back.
    @PutMapping(value = {"/watermark/config"})
    public Resource saveKmsWaterConfig(@RequestBody WatermarkConfig watermarkConfig) throws Exception {
        WatermarkConfig[] watermarkConfigs = {watermarkConfig};
        JacksonUtil.save(watermarkConfigs, new File(WatermarkConfig.watermarkConfigPath));
        return success("ok", watermarkConfig);
    }

    @PostMapping(value = {"/watermark/pdf"})
    public Resource generateWatermarkPdf(@RequestParam String fileId, String type) throws Exception {
        FileEntity entity = fileService.find(fileId);
        KmsRunner runner = KmsJavaScriptFactory.getInstance(request.getRequestedSessionId());
        Department department = departmentService.find(getUser().getDefaultDepartment());
        Disk disk = diskService.find(entity.getDiskId());
        runner.initBSFManager(getUser(), entity, department, disk);
        String watermarkContent = watermarkService.getWatermarkContent(entity.getCreator(), getUser().getName(), runner, type);
        File file = watermarkService.generatedWatermarkPdf(entity, watermarkContent);
        // The service returns null when no converted PDF exists beside the upload.
        if (file == null) {
            throw new ResourceNotFoundException("文件尚未转换为PDF");
        }
        String realPath = PropertyUtil.getPath();
        String pdfFilePath = file.getAbsolutePath();
        // Cuts off the application root to give a root-relative path: with root /app, the file
        // /app/uploads/kms/d/PDF/watermark/x.pdf becomes /uploads/kms/d/PDF/watermark/x.pdf,
        // keeping its leading separator.
        pdfFilePath = pdfFilePath.substring(realPath.length(), pdfFilePath.length());
        return success("ok", pdfFilePath);
    }
}
