package com.almevio.km.common.utils.converter.pdf;

import java.io.File;

/**
 * 附件转 PDF (文档转换任务与即时转换用)。原先由 Aspose 完成; Aspose 不可得, Office 文档改由
 * LibreOffice 无界面方式转换 (见 {@link LibreOfficeRunner}), CAD 图纸没有转换器。
 */
public class PdfConverterUtilByAspose {

    public PdfConverterUtilByAspose() {
    }

    /**
     * 文字文档 (doc, docx, wps, html, htm, rtf, txt) 转 PDF
     */
    public void doc2pdf(String srcPath, String pdfPath) throws Exception {
        LibreOfficeRunner.convertToPdf(new File(srcPath), new File(pdfPath));
    }

    /**
     * 表格 (xls, xlsx, et) 转 PDF
     */
    public void excel2pdf(String srcPath, String pdfPath) throws Exception {
        LibreOfficeRunner.convertToPdf(new File(srcPath), new File(pdfPath));
    }

    /**
     * 演示文稿 (ppt, pptx, dps, pot, pps) 转 PDF
     */
    public void ppt2pdf(String srcPath, String pdfPath) throws Exception {
        LibreOfficeRunner.convertToPdf(new File(srcPath), new File(pdfPath));
    }

    /**
     * CAD 图纸 (dwg, dwt, dws, dxf): 没有转换器, 总是抛出异常
     */
    public void cad2pdf(String srcPath, String pdfPath) throws Exception {
        throw new UnsupportedOperationException("CAD 文件不能转换为 PDF: " + new File(srcPath).getName());
    }
}
