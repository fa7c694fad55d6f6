/*
 * Implements the watermark service with iText 7 and the JSON config file. getWatermarkContent
 * reads the config and returns empty text when watermarking is off or the requested action is not
 * enabled. Otherwise it returns the uploader, the viewer or a script result, chosen by mode.
 * generatedWatermarkPdf finds the converted PDF beside the upload and stamps the text at a grid of
 * points on every page. It writes the result to a separate file in a watermark subfolder.
 * getWatermarkConfig creates a default config file on its first call if none exists.
 */
package com.almevio.km.watermark.service;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.StringUtil;
import cn.myapps.util.FileEncryptAndDecrypt;

import com.itextpdf.kernel.color.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.WriterProperties;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.extgstate.PdfExtGState;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;
import com.almevio.km.common.utils.JacksonUtil;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.macro.runner.KmsRunner;
import com.almevio.km.watermark.WatermarkConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class WatermarkServiceImpl implements WatermarkService {

    @Override
    public File generatedWatermarkPdf(FileEntity fileEntity, String waterMarkStr) throws Exception {
        String filePath = PropertyUtil.getPath() + "/uploads/kms/" + fileEntity.getUrl();
        // A set origin id takes precedence, so a copy resolves to the same converted PDF as its
        // source.
        String fileId = !StringUtil.isBlank(fileEntity.getOriginId()) ? fileEntity.getOriginId() : fileEntity.getId();
        String fileName = fileId + "." + fileEntity.getType();
        String pdfFileName = "/PDF/" + fileId + ".pdf";
        // Swaps the upload's file name for the PDF path, e.g. url d/7.docx gives
        // root/uploads/kms/d//PDF/7.pdf; String.replace changes every occurrence of the name.
        String pdfFilePath = filePath.replace(fileName, pdfFileName);
        String fullRealPath = pdfFilePath;
        File file = new File(fullRealPath);
        // When the helper reports the path as encrypted, the path it returns is the one checked
        // for existence.
        if (FileEncryptAndDecrypt.isEncrypt(fullRealPath)) {
            file = new File(FileEncryptAndDecrypt.encrypt(fullRealPath));
        }
        if (!file.exists()) {
            return null;
        }
        File pdfFile = null;
        File pdfFileWithWaterMark = null;
        String id = fileEntity.getId();
        // Output folder is the PDF's own folder plus watermark/, created on demand.
        String swfPath = pdfFilePath.substring(0, pdfFilePath.lastIndexOf("/")) + File.separator + "watermark" + File.separator;
        File saveFile = new File(swfPath);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        String pdfName = id + ".pdf";
        // 每种水印内容各一个文件, 不同用户的水印互不覆盖
        String pdfNameWithWaterMark = id + "-" + UUID.nameUUIDFromBytes(String.valueOf(waterMarkStr).getBytes(StandardCharsets.UTF_8)) + "WithWaterMark.pdf";
        String pdfPath = null;
        String pdfPathWithWaterMark = null;
        // nameUUIDFromBytes is deterministic, so the same text always maps to the same name and a
        // repeat request overwrites that file; null text is hashed as the string "null".
        pdfPathWithWaterMark = swfPath + pdfNameWithWaterMark;
        pdfFileWithWaterMark = new File(pdfPathWithWaterMark);
        pdfFile = new File(pdfFilePath);
        pdfPath = pdfFilePath;
        ByteArrayOutputStream baos = null;
        // Repeats the encryption check so pdfPath, which the reader opens below, points at the
        // file the helper returns.
        if (FileEncryptAndDecrypt.isEncrypt(pdfPath)) {
            pdfPath = FileEncryptAndDecrypt.encrypt(pdfPath);
            pdfFile = new File(pdfPath);
        }
        if (pdfFile.exists()) {
            baos = new ByteArrayOutputStream();
        } else {
            return null;
        }
        //用户权限值
        int userPermission = 2052;
        // The output is written with standard encryption using the permission bits in
        // userPermission and the mode value 10; with both passwords null, opening needs no user
        // password.
        WriterProperties props = new WriterProperties().setStandardEncryption(null, null, userPermission, 10);//设置用户权限，
        PdfReader reader = new PdfReader(pdfPath);
        PdfWriter writer = new PdfWriter(baos, props);
        // Reads the source and writes into the in-memory buffer, so the whole result is held in
        // memory until it is copied to disk.
        PdfDocument pdfDoc = new PdfDocument(reader, writer);
        Document doc = new Document(pdfDoc);
        Paragraph p = null;
        // Blank text leaves p null: pages are still rewritten with the encryption settings, but no
        // text is drawn.
        if (!StringUtil.isBlank(waterMarkStr)) {
            PdfFont font = null;
            // STSong-Light with UniGB-UCS2-H is an iText Asian font that handles Chinese text,
            // used without embedding.
            font = PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H", false);//中文简体

            p = new Paragraph(waterMarkStr)
                    .setFont(font)//使用字体
                    //字体大小
                    .setFontSize(30)
                    .setFontColor(Color.GRAY)
                    .setOpacity(new Float(0.40));
        }

        //在每一页，指定的位置(x,y)上添加该内容，并指定旋转度数
        int n = pdfDoc.getNumberOfPages();
        // gs1 carries no settings of its own; the translucency comes from the paragraph's
        // setOpacity.
        PdfExtGState gs1 = new PdfExtGState();
        for (int i = 1; i <= n; i++) {
            // 获得页面的基本信息
            PdfPage pdfPage = pdfDoc.getPage(i);
            Rectangle pagesize = pdfPage.getPageSizeWithRotation();
            // Lets the coordinates below follow the rotated page size returned by
            // getPageSizeWithRotation.
            pdfPage.setIgnorePageRotationForContent(true);

            //页面横向分为3份、纵向分为4份，在内部的分割点上各加一个水印
            int xCount = 3;
            int yCount = 4;

            // For an A4 page from (0,0) to (595,842), x = 595 and y = 842, so line = 842/4 = 210
            // and cloumn = 595/3 = 198.
            float x = pagesize.getLeft() + pagesize.getRight();
            float y = pagesize.getTop() + pagesize.getBottom();

            int line = (int) y / yCount;
            int cloumn = (int) x / xCount;

            //开始在指定的几个点划上水印
            for (int j = 1; j < yCount; j++) {
                for (int k = 1; k < xCount; k++) {
                    addWatermarkPlace(doc, p, gs1, pagesize, i, pdfPage, cloumn * k, line * j);
                }
            }

        }
        // Closing the layout document finishes the PDF into the buffer; the output file is written
        // only after that.
        doc.close();
        FileOutputStream fos = null;
        fos = new FileOutputStream(pdfFileWithWaterMark);
        if (baos != null) {
            baos.writeTo(fos);
            baos.flush();
            baos.close();
            fos.flush();
            fos.close();
        }
        return pdfFileWithWaterMark;
    }

    /**
     * 在制定位置加水印
     *
     * @param xAxie    横坐标
     * @param yAxie    纵坐标
     */
    private void addWatermarkPlace(Document doc, Paragraph p, PdfExtGState gs1, Rectangle pagesize, int i, PdfPage pdfPage, int xAxie, int yAxie) {
        float x = xAxie;
        float y = yAxie;

        // This canvas opens a content stream placed before the page's existing content; the text
        // itself is drawn by doc.showTextAligned.
        PdfCanvas over = new PdfCanvas(pdfPage.newContentStreamBefore(),
                pdfPage.getResources(), pdfPage.getDocument());
        over.saveState();
        over.setExtGState(gs1);
        // With p null, only the empty save and restore of graphics state is written for this
        // point.
        if (p != null) {
            //在第i页以(x, y)为锚点写入水印，旋转0.3弧度
            doc.showTextAligned(p, x, y, i, TextAlignment.CENTER, VerticalAlignment.TOP, (float) 0.3);
        }
        over.restoreState();
    }


    @Override
    public String getWatermarkContent(String uploader, String previewer, KmsRunner runner, String type) throws Exception {
        String watermarkConfigPath = WatermarkConfig.watermarkConfigPath;
        // The file holds a JSON array, read here as a list of WatermarkConfig; only the first
        // entry is used, and an empty list makes get(0) throw.
        List<WatermarkConfig> list = JacksonUtil.get(new File(watermarkConfigPath), List.class, WatermarkConfig.class);
        if (null != list) {
            WatermarkConfig watermarkConfig = list.get(0);
            // A disabled config yields empty text whatever the action or mode.
            if (watermarkConfig.isStatus()) {
                // Each known action returns empty text when its switch is off, e.g. type "print"
                // with print false gives ""; a blank or unknown type passes every gate.
                if (!StringUtil.isBlank(type) && type.equals("preview")) {
                    if (!watermarkConfig.isPreview()) {
                        return "";
                    }
                }
                if (!StringUtil.isBlank(type) && type.equals("download")) {
                    if (!watermarkConfig.isDownload()) {
                        return "";
                    }
                }
                if (!StringUtil.isBlank(type) && type.equals("print")) {
                    if (!watermarkConfig.isPrint()) {
                        return "";
                    }
                }

                // getMode() must be set, since equals is called on it.
                if (watermarkConfig.getMode().equals(WatermarkConfig.MODE_TYPE_UPLOADER)) {
                    return uploader;
                } else if (watermarkConfig.getMode().equals(WatermarkConfig.MODE_TYPE_VIEWER)) {
                    return previewer;
                } else if (watermarkConfig.getMode().equals(WatermarkConfig.MODE_TYPE_CUSTOM)) {
                    String customContent = watermarkConfig.getCustomContent();
                    // Runs the stored script in the runner prepared by the caller and returns its
                    // result as text.
                    Object result = runner.run("script", customContent);
                    return result.toString();
                }
                if (watermarkConfig.getMode().equals(WatermarkConfig.MODE_TYPE_UPLOADER)) {
                    return uploader;
                } else if (watermarkConfig.getMode().equals(WatermarkConfig.MODE_TYPE_VIEWER)) {
                    return previewer;
                } else if (watermarkConfig.getMode().equals(WatermarkConfig.MODE_TYPE_CUSTOM)) {
                    String customContent = watermarkConfig.getCustomContent();
                    Object result = runner.run("script", customContent);
                    return result.toString();
                }
            }
        }
        // A missing config list, a disabled config, a closed gate or an unknown mode all end here
        // with empty text.
        return "";
    }

    @Override
    public WatermarkConfig getWatermarkConfig() throws Exception {
        String watermarkConfigPath = WatermarkConfig.watermarkConfigPath;
        File watermarkConfigFile = new File(watermarkConfigPath);
        // An existing file is read and its first entry returned; otherwise a default with every
        // switch off, viewer mode and empty custom content is saved and returned.
        if (watermarkConfigFile.exists()) {
            List<WatermarkConfig> list = JacksonUtil.get(new File(watermarkConfigPath), List.class, WatermarkConfig.class);
            return list.get(0);
        } else {
            WatermarkConfig newWatermarkConfig = new WatermarkConfig();
            newWatermarkConfig.setMode(WatermarkConfig.MODE_TYPE_VIEWER);
            WatermarkConfig[] watermarkConfigs = {newWatermarkConfig};
            JacksonUtil.save(watermarkConfigs, new File(WatermarkConfig.watermarkConfigPath));
            return newWatermarkConfig;
        }
    }
}
