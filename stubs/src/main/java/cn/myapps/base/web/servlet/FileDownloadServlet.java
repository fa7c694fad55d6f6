/*
 * Stand-in for the myapps platform's cn.myapps.base.web.servlet.FileDownloadServlet: streams a file under the data root named by
 * the request URI (".../uploads/...").
 */
package cn.myapps.base.web.servlet;

import cn.myapps.common.util.PropertyUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownloadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public FileDownloadServlet() {
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = URLDecoder.decode(request.getRequestURI(), StandardCharsets.UTF_8.name());
        int at = uri.indexOf("/uploads/");
        File root = new File(PropertyUtil.getPath()).getCanonicalFile();
        File file = at < 0 ? null : new File(root, uri.substring(at)).getCanonicalFile();
        if (file == null || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = request.getServletContext() == null ? null : request.getServletContext().getMimeType(file.getName());
        response.setContentType(type != null ? type : "application/octet-stream");
        response.setContentLengthLong(file.length());
        Files.copy(file.toPath(), response.getOutputStream());
        response.flushBuffer();
    }
}
