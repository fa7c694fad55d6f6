package com.almevio.km.common.utils.converter.pdf;

import java.io.File;

/**
 * 文档转 PDF 的转换器: 由 LibreOffice 无界面方式完成 (见 {@link LibreOfficeRunner})。
 * PDF 直接拷贝; CAD 文件 (dwg, dwt, dws, dxf) 及 LibreOffice 打不开的类型抛出异常。
 */
public class PdfConverter implements Converter {

    private static final long serialVersionUID = 2364521349715360873L;

    public PdfConverter() {
    }

    /**
     * 无需初始化: 每次转换时才启动 LibreOffice
     */
    @Override
    public void init() throws Exception {
    }

    /**
     * 把 inputFile 转为 PDF, 写到 outputFile (已有的被替换)
     */
    @Override
    public void convert(File inputFile, File outputFile) throws Exception {
        LibreOfficeRunner.convertToPdf(inputFile, outputFile);
    }
}
