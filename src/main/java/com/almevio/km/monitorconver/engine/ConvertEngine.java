/*
 * Turns uploaded attachments and HTML templates into PDF files under the PropertyUtil.getPath()
 * root and moves files for a signing workflow. convertPdf only queues a ConvertInstruction on the
 * shared static executor. execConvertPdf runs one at once and reuses a PDF already in the sibling
 * swf folder. In FTP mode it also checks, downloads and uploads through FtpUtils. The template
 * methods write to new paths under /uploads/temp or /uploads/notice and return them relative to
 * the root. existsScanSignature and existsPdfCopy poll for files and move them between out, temp
 * and in folders.
 */
package com.almevio.km.monitorconver.engine;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.myapps.common.Environment;
import cn.myapps.common.util.PropertyUtil;
import cn.myapps.util.DateUtil;
import cn.myapps.util.ftp.FtpUtils;

import com.itextpdf.text.DocumentException;
import com.almevio.conf.FileModeConfig;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.monitorconver.engine.index.ConvertInstruction;
import com.almevio.km.monitorconver.engine.instruction.ConvertInstructionExecutor;
import com.almevio.km.shared.dto.SharedConvertDto;
import com.almevio.km.shared.utils.PDFUtils;
import com.almevio.km.shared.utils.QRCodeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ConvertEngine {

    /**
     * 转换指令执行器
     */
    private static ConvertInstructionExecutor executor = new ConvertInstructionExecutor();

    /**
     * 附件转换PDF: 加入转换指令队列
     */
    public void convertPdf(String filePath) throws Exception {
        // The suffix is the text after the last dot, e.g. "/a/kms/report.docx" gives "docx". With
        // no dot, lastIndexOf is -1 and the whole path is taken.
        String suffix = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
        String sourcePath = filePath;
        File fileTemp = new File(filePath);
        String fileName = fileTemp.getName();
        // pdf文件名称
        String pdfFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".pdf";
        // 文件父文件夹路径
        File parentFile = fileTemp.getParentFile();
        // Converted output goes to an "swf" folder beside the source, e.g.
        // "/a/kms/swf/report.pdf".
        String swfFolderString = parentFile.getPath() + File.separator + "swf";
        File swfFolder = new File(swfFolderString);
        if (!swfFolder.exists()) {
            swfFolder.mkdirs();
        }
        // 生成的pdf文件对象
        File pdfFile = new File(swfFolderString, pdfFileName);
        String pdfFilePath = pdfFile.getPath();
        // The instruction is added and buildIndex is called right away; this method does not wait
        // for or check the result.
        executor.addInstruction(new ConvertInstruction(suffix, sourcePath, pdfFilePath));
        executor.buildIndex();

    }

    /**
     * 即时转换PDF文件
     */
    public String execConvertPdf(String filePath) throws Exception {
        // The regex matches one backslash, so Windows-style paths become forward-slash paths. The
        // "/uploads/..." checks and the cut at the last "/" below depend on this.
        filePath = filePath.replaceAll("\\\\", "/");
        File tempFile = new File(filePath);
        String fileName = tempFile.getName();
        // pdf文件名称
        String pdfFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".pdf";

        // pdfPath is the web-style path that is returned and used as the FTP key, e.g.
        // "/uploads/kms/a.docx" gives "/uploads/kms/swf/a.pdf". getParent uses the platform
        // separator, hence the second normalisation.
        String pdfPath = tempFile.getParent() + File.separator + "swf" + File.separator + pdfFileName;
        pdfPath = pdfPath.replaceAll("\\\\", "/");

        // 源文件扩展名称
        String suffix = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());

        // 如果是 pdf文件 不需要转, 直接返回
        if (suffix.toLowerCase().equals("pdf")) {
            // A PDF is returned as the normalised input path, with no existence check and no copy.
            return filePath;
        }

        // 源文件路径
        String sourcePath = FileUtil.inFolder(PropertyUtil.getPath(), Environment.getInstance().getRealPath(filePath));
        // swfFolderString is derived from this local path before any FTP download, so converted
        // output always lands beside the local location, not in the temp folder.
        File sourceFile = new File(sourcePath);
        // 文件父文件夹路径
        File parentFile = sourceFile.getParentFile();
        String swfFolderString = parentFile.getPath() + File.separator + "swf";
        //附件使用ftp模式
        if (FileModeConfig.getUseFtp() && filePath.indexOf("/uploads/lib/icon/") < 0 && filePath.indexOf("/uploads/temp/") < 0) {//从FTP中下载文件
        	// FTP mode applies only outside /uploads/lib/icon/ and /uploads/temp/. An existing
        	// remote PDF at pdfPath ends the call without converting.
        	if(FtpUtils.hasFile(FileModeConfig.getHost(), FileModeConfig.getUserName(), FileModeConfig.getPassword(), FileModeConfig.getPort(), pdfPath)) {
        		return pdfPath;
        	}
            try {
                //下载到本地临时位置
                String path = filePath.substring(0, filePath.lastIndexOf("/") + 1);
                //创建临时路径
                String tempPath = PropertyUtil.getPath() + "/uploads/temp/";
                // The remote folder is the optional configured prefix plus the directory part of
                // filePath (up to and including the last "/"). The file is saved under root +
                // "/uploads/temp/", and any failure becomes a plain Exception naming the path.
                sourceFile = FtpUtils.downloadFile(FileModeConfig.getHost(), FileModeConfig.getUserName(), FileModeConfig.getPassword(), FileModeConfig.getPort(), (StrUtil.isEmpty(FileModeConfig.getFilePath()) ? "" : FileModeConfig.getFilePath()) + path, tempPath, fileName);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("文件" + filePath + "不存在!");
            }
        }

        // File.length() is 0 for a missing file, so this throws whenever the source file does not
        // exist.
        if (!sourceFile.exists() && sourceFile.length() == 0) {
            throw new RuntimeException("文件不存在!");
        }

        File swfFolder = new File(swfFolderString);
        if (!swfFolder.exists()) {
            //创建转换后的PDF文件夹
            swfFolder.mkdirs();
        }
        //生成的pdf文件对象
        File pdfFile = new File(swfFolderString, pdfFileName);
        String pdfFilePath = pdfFile.getPath();
        // An existing local PDF is treated as already converted. Otherwise the conversion runs
        // synchronously on this thread.
        if (!pdfFile.exists()) {
            ConvertInstruction instruction = new ConvertInstruction(suffix, sourceFile.getPath(), pdfFilePath);
            instruction.exec();
            //上传到FTP
            if (FileModeConfig.getUseFtp() && filePath.indexOf("/uploads/lib/icon/") < 0 && filePath.indexOf("/uploads/temp/") < 0) {
                // The upload key is prefix + pdfPath, the same one checked with hasFile above, so
                // later calls return early.
                FtpUtils.bcxUploadFile(FileModeConfig.getHost(), FileModeConfig.getUserName(), FileModeConfig.getPassword(), FileModeConfig.getPort(), (StrUtil.isEmpty(FileModeConfig.getFilePath()) ? "" : FileModeConfig.getFilePath()) + pdfPath, pdfFilePath);
            }
        }

        return pdfPath;
    }

    /**
     * Output goes to "/uploads/temp/<yyyy-MM-dd>/<random UUID>.pdf", so each call writes a new
     * file. Only that root-relative path is returned.
     */
    public String execConvertPdfForTemp(SharedConvertDto convertDto) throws IOException, DocumentException {
        String pdfPath = "/uploads/temp/" + DateUtil.getCurDateStr("yyyy-MM-dd") + "/" + UUID.randomUUID().toString() + ".pdf";
        String pdfFilePath = PropertyUtil.getPath() + pdfPath;

        File pdfFile = new File(pdfFilePath);
        if (!pdfFile.getParentFile().exists()) {
            pdfFile.getParentFile().mkdirs();
        }
        PDFUtils.createPDFForTemp(convertDto.getTempUrl(), pdfFilePath, convertDto.getFormData());
        return pdfPath;
    }

    /**
     * Same path layout as execConvertPdfForTemp, but the PDF is rendered with
     * PDFUtils.convertHtmlToPdf.
     */
    public String execConvertHtmlForTemp(SharedConvertDto convertDto) throws IOException, DocumentException {
        String pdfPath = "/uploads/temp/" + DateUtil.getCurDateStr("yyyy-MM-dd") + "/" + UUID.randomUUID().toString() + ".pdf";
        String pdfFilePath = PropertyUtil.getPath() + pdfPath;

        File pdfFile = new File(pdfFilePath);
        if (!pdfFile.getParentFile().exists()) {
            pdfFile.getParentFile().mkdirs();
        }
        PDFUtils.convertHtmlToPdf(convertDto.getTempUrl(), pdfFilePath, convertDto.getFormData());
        return pdfPath;
    }

    public String execConvertHtmltopdfForTemp(SharedConvertDto convertDto) throws IOException {
        // Returns null when the template URL or form data is empty; nothing is written.
        if (StringUtils.isEmpty(convertDto.getTempUrl()) || ObjectUtil.isEmpty(convertDto.getFormData())) {
            return null;
        }
        JSONObject data = JSONObject.fromObject(convertDto.getFormData());
        // The output path comes from the "unSignaturePDF" entry of the form data; a missing or
        // empty entry also gives null.
        String pdfPath = ObjectUtil.isEmpty(data.get("unSignaturePDF")) ? "" : data.get("unSignaturePDF") + "";
        if (StringUtils.isEmpty(pdfPath)) {
            return null;
        }
        String pdfFilePath = FileUtil.inFolder(PropertyUtil.getPath(), PropertyUtil.getPath() + pdfPath);

        File pdfFile = new File(pdfFilePath);
        if (!pdfFile.getParentFile().exists()) {
            pdfFile.getParentFile().mkdirs();
        }
        PDFUtils.generatePdfByOpenhtmltopdf(convertDto.getTempUrl(), pdfFilePath, convertDto.getFormData());
        return pdfPath;
    }

    /**
     * Runs generatePdfByOpenhtmltopdf once outside Spring with a fixed template URL, form data and
     * local output file.
     */
    public static void main(String[] args) throws IOException {
        SharedConvertDto convertDto = new SharedConvertDto();
        convertDto.setTempUrl("https://templates.example/static/signon/elesign/qualicerttemp_zgz.html");
        convertDto.setFormData("{\"address\":\"某省某县某镇某村1号\",\"certificateno\":\"证0000000000\",\"day\":\"02\",\"fzDate\":\"2023-01-06\",\"headphoto\":\"https://files.example/photo.jpg\",\"idcardno\":\"000000000000000000\",\"isSignature\":\"1\",\"month\":\"03\",\"name\":\"张三\",\"unSignaturePDF\":\"/uploads/pdf/dianziqianzhang/temp/queueId_2604.pdf\",\"year\":\"2004\",\"zDay\":\"06\",\"zMonth\":\"01\",\"zYear\":\"2023\"}");
        PDFUtils.generatePdfByOpenhtmltopdf(convertDto.getTempUrl(), "D:\\data\\upload\\a1.pdf", convertDto.getFormData());
    }

    /**
     * Polls up to three times, 500 ms apart (about 1.5 s at most), for the parent folder of the
     * signed file. If the folder never appears, the matching file under "/in/" is deleted through
     * PDFUtils.delFile and null is returned. Otherwise the result of PDFUtils.uploadFtpFile is
     * returned.
     */
    public String existsScanSignature(SharedConvertDto convertDto) {
        if (StringUtils.isEmpty(convertDto.getTempUrl())) {
            return null;
        }
        String pdfFilePath = FileUtil.inFolder(PropertyUtil.getPath(), PropertyUtil.getPath() + convertDto.getTempUrl());
        File pdfFile = new File(pdfFilePath);
        int sig = 0;
        //判断签章文件生成是否异常，尝试3次，每次间隔0.5秒
        for (int i = 0; i < 3; i++) {
            // Only the parent directory is tested, not the PDF itself.
            if (pdfFile.getParentFile().exists()) {
                sig = 1;
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is printed and the loop keeps polling.
                e.printStackTrace();
            }
        }
        if (sig == 0) {//删除in目录下生成的待签章文件
            String queue = pdfFilePath.replace("/out/", "/in/");
            PDFUtils.delFile(queue, pdfFilePath);
            return null;
        }
        return PDFUtils.uploadFtpFile(convertDto.getTempUrl());
    }

    /**
     * Treats tempUrl as a folder and moves one file from it into the same path with "/temp"
     * replaced by "/in". It returns "remaining,fileName", e.g. three files give "2,a.pdf". It
     * returns null if the folder is missing, empty or the move fails.
     */
    public String existsPdfCopy(SharedConvertDto convertDto) {
        if (StringUtils.isEmpty(convertDto.getTempUrl())) {
            return null;
        }
        String tempFilePath = FileUtil.inFolder(PropertyUtil.getPath(), PropertyUtil.getPath() + convertDto.getTempUrl());
        String inFilePath = PropertyUtil.getPath() + convertDto.getTempUrl().replace("/temp","/in");

        File tempFile = new File(tempFilePath);
        if (!tempFile.exists()) {
            return null;
        }
        //判断目录下文件数量
        File[] fa = tempFile.listFiles();
        if (fa.length == 0) {
            return null;
        }
        //取文件夹下的第一个文件
        File fs = fa[0];
        String fileName = fs.getName();
        try {
            // REPLACE_EXISTING overwrites a file of the same name already in the in folder.
            Files.move(Paths.get(tempFilePath + "/" + fileName), Paths.get(inFilePath+ "/" + fileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("=======> 签章业务：剪切文件到指定目录异常，文件名：" + fileName +"，ERROR："+e.getMessage());
            return null;
        }
        return fa.length-1+","+fileName;
    }


    /**
     * Builds a notice PDF at "/uploads/notice/<yyyy-MM-dd>/[qrcode/]<fileName>备案通知书.pdf". The
     * qrcode/ level is added only when QRCodeURL is set.
     */
    public String execConvertNotice(SharedConvertDto convertDto) throws IOException {
        if (StringUtils.isEmpty(convertDto.getTempUrl()) || ObjectUtil.isEmpty(convertDto.getFormData())) {
            return null;
        }
        String codePath="";
        JSONObject data = JSONObject.fromObject(convertDto.getFormData());
        if (ObjectUtil.isNotEmpty(data.get("QRCodeURL"))) {
            codePath ="qrcode/";
            String qrCode = data.get("QRCodeURL")+"";
            try {
                 // The URL is replaced in the data by a 150x150 jpg QR image as base64, and the
                 // template renders that image.
                 qrCode = QRCodeUtil.generateBase64QRCode(qrCode,150,150,"jpg");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            data.put("QRCodeURL",qrCode);
        }
        String pdfPath =  "/uploads/notice/" + DateUtil.getCurDateStr("yyyy-MM-dd") + "/" +codePath+data.get("fileName") + "备案通知书.pdf";
        String pdfFilePath = FileUtil.inFolder(PropertyUtil.getPath() + "/uploads/notice", PropertyUtil.getPath() + pdfPath);


        File pdfFile = new File(pdfFilePath);
        if (!pdfFile.getParentFile().exists()) {
            pdfFile.getParentFile().mkdirs();
        }
        // Rendering runs on a new thread, so the path is returned before the file exists. A
        // failure there is thrown only on that thread and never reaches the caller.
        Thread t = new Thread(() -> {
            try {
                PDFUtils.generatePdfByOpenhtmltopdfXS(convertDto.getTempUrl(), pdfFilePath, data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return pdfPath;
    }
}
