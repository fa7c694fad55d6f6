/*
 * Fills an HTML template with request data and renders it to a PDF file. HtmlTemplateProcessor
 * produces the HTML string, and Jsoup parses it into a W3C DOM. openhtmltopdf's PdfRendererBuilder
 * then writes the PDF to pdfPath, using a font read from the classpath.
 */
package com.almevio.km.convert.controller;

import cn.myapps.common.util.PropertyUtil;

import com.openhtmltopdf.extend.FSSupplier;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.utils.FileUtil;
import com.almevio.km.convert.processor.HtmlTemplateProcessor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path="/api/kms")
public class Html2DocumentController {

    @PostMapping("/convert/htmlToDoc")
    public AbstractBaseController.Resource htmlToPdf2(@RequestBody Map<String, Object> req) {
        System.out.println(req);
        // "data" must be a map of template values, and a non-map value throws ClassCastException
        // out of the method. Both paths are appended to the data root before going through
        // FileUtil.inFolder.
        Map<String, Object> data = (Map<String, Object>) req.get("data");
        String htmPath = (String) req.get("htmPath");
        String pdfPath = (String) req.get("pdfPath");
        htmPath = FileUtil.inFolder(PropertyUtil.getPath(), PropertyUtil.getPath() + htmPath);
        pdfPath = FileUtil.inFolder(PropertyUtil.getPath(), PropertyUtil.getPath() + pdfPath);
        HtmlTemplateProcessor processor = new HtmlTemplateProcessor();
        String resultHtml = processor.fillHtmlTemplate(htmPath, data);
        Document document = Jsoup.parse(resultHtml);
        document.outputSettings().syntax(Document.OutputSettings.Syntax.html);
        // Only IOException is caught, for example when the output file can't be opened, and other
        // runtime failures propagate. Null is returned on success too.
        try (OutputStream os = new FileOutputStream(pdfPath)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.withUri(pdfPath);
            builder.toStream(os);
            builder.withW3cDocument(new W3CDom().fromJsoup(document), "");
            //此处必须注意，设置字体的时候，一定是".ttf"的字体，而且这个字体必须放到resources目录下面，否则会出现找不到字体的情况。
            builder.useFont(getFSSupplierMore("仿宋_GB2312.ttf"), "仿宋_GB2312");
            builder.run();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static FSSupplier<InputStream> getFSSupplierMore(final String path){
        // The supplier opens a fresh classpath stream each time the renderer asks for the font,
        // and returns null if the resource can't be read.
        return new FSSupplier<InputStream>() {
            @Override
            public InputStream supply() {
                try {
                    Resource resource = new ClassPathResource(path);
                    return resource.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }
}
