/*
 * Serves tray actions on dynamic-form documents. It checks and releases a word field for a user
 * through WordFieldHelper, previews, downloads or prints files watermarked by the DepartmentAPI
 * client, and prepends a template document to a Word file with Aspose. Each handler reads its own
 * parameters, prints the stack trace on failure, and answers with an empty string, "none", a
 * status map or the exception message. The watermark handlers share one decoding rule and need an
 * applicationId in the setting JSON. coverFile calls setLicense before opening any Aspose
 * document.
 */
package com.almevio.km.convert.controller;

import cn.myapps.common.util.FileWriteUtil;
import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.StringUtil;
import cn.myapps.runtime.dynaform.form.ejb.WordFieldHelper;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.License;
import com.almevio.conf.DepartmentAPI;
import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.user.model.KmsUser;

import io.swagger.annotations.Api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Api(tags = "文档托盘控制模块" )
@Component
@RequestMapping(path="/api/portal/dynaform/document",produces = "application/json;charset=UTF-8")
public class DocumentTrayController extends AbstractBaseController {

    /**
     * The request and response are injected as fields rather than method arguments, so handlers
     * read parameters and write output through them.
     */
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private HttpServletResponse response;

    @Autowired
    private DepartmentAPI runtimeFeignService;

    /**
     * @description 判断是否可以编辑wordField表单域
     */
    @ResponseBody
    @RequestMapping("/checkWordFieldIsEdit")
    public void checkWordFieldIsEdit() {
        String wordid = request.getParameter("wordid");
        String userId = request.getParameter("userId");
        try {
            // WordFieldHelper judges edit rights against the user looked up by the userId
            // parameter. Its result string is printed unchanged with a text/json content type.
            KmsUser user = getUserByUserId(userId);
            String result = WordFieldHelper.checkWordFieldIsEdit(wordid, user);
            response.setContentType("text/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ResponseBody
    @RequestMapping("/doExixtWordField")
    public void doExixtWordField() {
        String wordid = request.getParameter("wordid");
        String userId = request.getParameter("userId");
        try {
            WordFieldHelper.doExixt(wordid, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件上传时预览水印设置
     * @param waterMarkSetting
     * @return
     */
    @GetMapping("/previewWaterMark")
    @ResponseBody
    public String getUploadFieldWaterMark(@RequestParam String waterMarkSetting){
        try {
            // getUser() runs before decoding and its result is discarded. Any exception it throws
            // lands in the catch and yields "".
            getUser();
            String encoding = "utf-8";
            // Replacing "%20" with "%2B" first makes an encoded space decode as a plus sign:
            // "a%20b" becomes "a%2Bb" and then "a+b", while a bare "+" still decodes to a space.
            waterMarkSetting = URLDecoder.decode(waterMarkSetting.replace("%20", "%2B"), encoding);
            if(StringUtil.isBlank(waterMarkSetting)){
                return "";
            }
            // The decoded setting must be a JSON object with an applicationId, otherwise getString
            // throws and "" is returned. The whole decoded string is passed on to the service.
            JSONObject setting = JSONObject.fromObject(waterMarkSetting);
            String applicationid = setting.getString("applicationId");
            return runtimeFeignService.getUploadFieldWaterMark(applicationid, waterMarkSetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 文件下载时附带水印
     * @param filename
     * @param filepath
     * @param waterMarkSetting
     * @return
     */
    @ResponseBody
    @RequestMapping("/fileDownloadWithWaterMark")
    public String doFileDownloadWithWaterMark(@RequestParam String filename, @RequestParam String filepath, @RequestParam String waterMarkSetting) throws Exception {
        // This call sits outside the try, so a getUser() failure propagates out of the method
        // instead of being printed.
        getUser();
        String encoding = "ISO-8859-1";
        OutputStream os = null;
        File file = null;
        InputStream ins = null;
        try {
            //原文件默认是word，转换后为pdf
            filename = filename.substring(0, filename.lastIndexOf(".")) + ".pdf";
            // Paths not starting with "/uploads/" skip everything: no headers or body are set, and
            // only "none" is returned.
            if(filepath.startsWith("/uploads/")){
                filepath = URLDecoder.decode(filepath, encoding);
                PropertyUtil.getPath();
                // The setting is URL-decoded twice, each time after the same "%20" to "%2B" step,
                // so it is expected to arrive double-encoded.
                waterMarkSetting = URLDecoder.decode(URLDecoder.decode(waterMarkSetting.replace("%20", "%2B"), encoding), encoding);
                // A blank setting leaves file null, so the headers below are still sent but no
                // bytes are copied.
                if(!cn.myapps.util.StringUtil.isBlank(waterMarkSetting)){
                    JSONObject setting = JSONObject.fromObject(waterMarkSetting);
                    String applicationid = setting.getString("applicationId");
                    String filePath = runtimeFeignService.doFileDownloadWithWaterMark(applicationid, filename, filepath, waterMarkSetting);
                    file = new File(filePath);
                }
                String agent = request.getHeader("USER-AGENT");
                response.setContentType("application/octet-stream;charset="+encoding);
                // The download name is encoded per browser. Firefox gets a MIME "B" encoded word,
                // and Trident or MSIE get the name as is. Any other or absent agent gets it
                // URL-decoded once more.
                if (null != agent) {
                    if (-1 != agent.indexOf("Firefox")) {
                        response.setHeader("Content-Disposition", "attachment;filename=\"" + MimeUtility.encodeText(filename, encoding, "B") + "\"");
                    } else if(-1 != agent.indexOf("Trident") || -1 != agent.indexOf("MSIE")){
                        response.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\"");
                    } else {
                        response.setHeader("Content-Disposition", "attachment;filename=\"" + URLDecoder.decode(filename, encoding) + "\"");
                    }
                } else {
                    response.setHeader("Content-Disposition", "attachment;filename=\"" + URLDecoder.decode(filename, encoding) + "\"");
                }
                if (file != null && file.exists()) {
                    ins = new FileInputStream(file);
                    os = response.getOutputStream();
                    IOUtils.copy(ins, os);
                    os.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "none";
    }

    /**
     * 文件打印时附带水印
     * @param params 包含filepath和waterMarkSetting
     * @return
     */
    @PostMapping("/filePrintWithWaterMark")
    @ResponseBody
    public Map doFilePrintWithWaterMark(@RequestBody Map<String,String> params) {
        File file = null;
        Map<String, String> map = new HashMap<>();
        try {
            getUser();
            String encoding = "utf-8";
            String filepath = params.get("filepath");
            String waterMarkSetting = params.get("waterMarkSetting");
            // The body must hold both filepath and waterMarkSetting. A missing one makes decode or
            // replace throw, which becomes status "fail" with the exception message.
            filepath = URLDecoder.decode(filepath, encoding);
            String realPath = PropertyUtil.getPath();
            waterMarkSetting = URLDecoder.decode(waterMarkSetting.replace("%20", "%2B"), encoding);
            if(!StringUtil.isBlank(waterMarkSetting)){
                JSONObject setting = JSONObject.fromObject(waterMarkSetting);
                String applicationid = setting.getString("applicationId");
                String filePath = runtimeFeignService.doFileDownloadWithWaterMark(applicationid, "", filepath, waterMarkSetting);
                file = new File(filePath);
            }
            if (file != null) {
                String pdfFilePath = file.getAbsolutePath();
                // The data root is cut off by length alone, so the returned path must begin with
                // that root. For example, root "/data/km" and "/data/km/uploads/a.pdf" give
                // "/uploads/a.pdf".
                pdfFilePath = pdfFilePath.substring(realPath.length(), pdfFilePath.length());
                map.put("status", "ok");
                map.put("pdfFilePath", pdfFilePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            map.put("status", "fail");
            map.put("message", e.getMessage());
        }
        // With a blank setting, file stays null and an empty map is returned without any status
        // key.
        return map;
    }

    @GetMapping("/cover")
    @ResponseBody
    public String coverFile(@RequestParam String templateFile, @RequestParam String sourceFile) {
        try {
            String rootPath = PropertyUtil.getPath();
            // The uuid is the file's base name, so "/uploads/x/ab12.docx" gives "ab12". A name
            // without a dot makes substring throw, and its message is returned.
            String uuid = sourceFile.substring(sourceFile.lastIndexOf("/") + 1, sourceFile.lastIndexOf("."));
            String sourceFilePath = FileUtil.inFolder(rootPath, rootPath + sourceFile);
            // The license is applied before any Document is opened. setLicense only prints its own
            // failures, so work continues either way.
            setLicense(rootPath);
            Document sourceDoc = new Document(sourceFilePath);
            Document templateDoc = new Document(FileUtil.inFolder(rootPath, rootPath + templateFile));
            DocumentBuilder documentBuilder = new DocumentBuilder(sourceDoc);
            //把光标移到文档开头
            documentBuilder.moveToDocumentStart();
            //在源文档开头插入模板文档
            documentBuilder.insertDocument(templateDoc, 1);
            // Revisions are accepted before the document is saved back over the source path, so
            // the merged file replaces the original.
            sourceDoc.acceptAllRevisions();
            sourceDoc.save(sourceFilePath);
            //写入转换任务
            FileWriteUtil.writeKmConvertTask(rootPath, uuid, sourceFilePath);
            return "ok";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    private void setLicense(String path) {
        try {
            URL propsUrl = new URL("file", null, path + "/license.xml");
            InputStream is = propsUrl.openStream();
            License aposeLic = new License();
            aposeLic.setLicense(is);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
