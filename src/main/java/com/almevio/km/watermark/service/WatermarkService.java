/*
 * Declares the watermark operations: reading the stored settings, choosing the text for a user and
 * action, and stamping that text onto a file's converted PDF.
 */
package com.almevio.km.watermark.service;

import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.macro.runner.KmsRunner;
import com.almevio.km.watermark.WatermarkConfig;

import java.io.File;

public interface WatermarkService {

    /**
     * <p>
     * 构造加了水印的pdf文件
     * </p>
     */
    public File generatedWatermarkPdf(FileEntity fileEntity, String waterMarkStr) throws Exception;

    public String getWatermarkContent(String uploader, String previewer, KmsRunner runner, String type) throws Exception;

    public WatermarkConfig getWatermarkConfig() throws Exception;
}
