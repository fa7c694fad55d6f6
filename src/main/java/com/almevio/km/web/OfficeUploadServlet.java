package com.almevio.km.web;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.Security;

import com.almevio.km.common.utils.SpringApplicationContextUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.permission.privilege.service.PrivilegeService;
import com.almevio.km.user.model.KmsUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在线编辑 Office 文档后的保存（回传）服务，映射到 /api/office/upload/*
 * <p>
 * 编辑器从 /api/kms/getneedparam[2] 取得 id、path、relativePath 后，将编辑后的文档回传到此处：
 * <ul>
 * <li>目标文件：路径 /api/office/upload 之后的部分（/uploads/kms/&lt;url&gt; 或文件 ID），或参数 id / fileId /
 * relativePath / path；</li>
 * <li>文档内容：multipart 中的文件部分，或整个请求体。</li>
 * </ul>
 * 覆盖 &lt;PropertyUtil.getPath()&gt;/uploads/kms/&lt;url&gt;，更新文件大小与修改、编辑时间，记录编辑，并删除旧的预览 PDF。
 */
public class OfficeUploadServlet extends HttpServlet {

    private static final long serialVersionUID = -6243598126401397552L;

    private static final Logger log = LoggerFactory.getLogger(OfficeUploadServlet.class);

    /** 上传文件相对数据根目录的路径 */
    private static final String UPLOAD_FOLDER = "/uploads/kms/";

    public OfficeUploadServlet() {
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Must run before any parameter or body is read to take effect.
        request.setCharacterEncoding("UTF-8");
        String userId = null;
        try {
            userId = Security.getUserIdFromToken(request);
        } catch (Exception e) {
            log.debug("token 解析失败: {}", e.toString());
        }
        if (StringUtil.isBlank(userId)) {
            answer(response, HttpServletResponse.SC_UNAUTHORIZED, 401, "无权访问，请先登录系统", null);
            return;
        }

        Map<String, String> fields = new HashMap<String, String>();
        List<FileItem> items = null;
        FileItem filePart = null;
        try {
            if (ServletFileUpload.isMultipartContent(request)) {
                ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
                upload.setHeaderEncoding("UTF-8");
                upload.setFileCountMax(100);
                items = upload.parseRequest(request);
                for (FileItem item : items) {
                    if (item.isFormField()) {
                        fields.put(item.getFieldName(), item.getString("UTF-8"));
                    } else if (filePart == null || (filePart.getSize() == 0 && item.getSize() > 0)) {
                        filePart = item;
                    }
                }
            }

            FileService fileService = SpringApplicationContextUtil.getBean(FileService.class);
            FileEntity file = findTarget(request, fields, fileService);
            if (file == null) {
                answer(response, HttpServletResponse.SC_NOT_FOUND, 404, "文件不存在", null);
                return;
            }
            // 与 /api/kms/editAble 相同：自定义网盘 (9) 以外须有编辑权限
            Disk disk = SpringApplicationContextUtil.getBean(DiskService.class).find(file.getDiskId());
            if (disk.getType() != 9 && !SpringApplicationContextUtil.getBean(PrivilegeService.class)
                    .isPrivilegedByResourceIdAndUserIdAndOperation(file.getId(), "3", KmsUser.getKmsUser(request))) {
                answer(response, HttpServletResponse.SC_FORBIDDEN, 403, "权限不足，编辑文件失败", null);
                return;
            }

            String basePath = PropertyUtil.getPath() + UPLOAD_FOLDER;
            Path base = Paths.get(basePath).toAbsolutePath().normalize();
            // normalize() collapses "..", so a url that climbs out of the upload root fails
            // startsWith; equals(base) rejects a url naming the root itself.
            Path target = Paths.get(basePath + file.getUrl()).toAbsolutePath().normalize();
            if (StringUtil.isBlank(file.getUrl()) || !target.startsWith(base) || target.equals(base)) {
                answer(response, HttpServletResponse.SC_BAD_REQUEST, 400, "文件路径不在上传目录内", null);
                return;
            }
            Files.createDirectories(target.getParent());

            // 先写入同目录下的临时文件，完整接收后再替换原文件
            Path temp = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".uploading");
            long size;
            try {
                if (filePart != null) {
                    try (InputStream in = filePart.getInputStream()) {
                        size = Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else {
                    try (InputStream in = request.getInputStream()) {
                        size = Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                if (size <= 0) {
                    // The original file is left untouched; the finally block removes the empty
                    // temp file.
                    answer(response, HttpServletResponse.SC_BAD_REQUEST, 400, "文档内容为空", null);
                    return;
                }
                try {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // The fallback still replaces the target, but not atomically.
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temp path no longer exists, so this only removes
                // leftovers from a failed copy or move.
                Files.deleteIfExists(temp);
            }

            Date now = new Date();
            file.setSize(size);
            file.setLastModifyDate(now);
            file.setLastEditDate(now);
            fileService.update(file);
            fileService.insertEditTable(userId, now, file.getId());

            // Done after the update so the next preview converts the new content.
            deletePreviewPdf(basePath, file);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("id", file.getId());
            data.put("size", size);
            answer(response, HttpServletResponse.SC_OK, 0, "ok", data);
        } catch (FileUploadException e) {
            log.warn("解析上传内容失败: {}", e.toString());
            answer(response, HttpServletResponse.SC_BAD_REQUEST, 400, "解析上传内容失败", null);
        } catch (Exception e) {
            log.error("保存在线编辑文档失败", e);
            answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 500, "文件写入失败", null);
        } finally {
            if (items != null) {
                for (FileItem item : items) {
                    item.delete();
                }
            }
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * 确定要覆盖的文件：优先使用参数 id / fileId，其次使用路径或参数中的 /uploads/kms/&lt;url&gt;
     * （url 的文件名即原文件的 ID）
     */
    private FileEntity findTarget(HttpServletRequest request, Map<String, String> fields, FileService fileService)
            throws Exception {
        String id = firstNotBlank(fields.get("id"), fields.get("fileId"), request.getParameter("id"),
                request.getParameter("fileId"));
        String url = null;
        String pathInfo = request.getPathInfo();
        if (!StringUtil.isBlank(pathInfo)) {
            String decoded = URLDecoder.decode(pathInfo, "UTF-8");
            String fromPath = urlOf(decoded);
            if (fromPath != null) {
                url = fromPath;
            } else if (StringUtil.isBlank(id)) {
                // A single path segment is taken as an id only when no id parameter was given.
                String candidate = decoded.replaceAll("^/+|/+$", "");
                if (!candidate.isEmpty() && candidate.indexOf('/') < 0) {
                    id = candidate;
                }
            }
        }
        if (url == null) {
            url = urlOf(firstNotBlank(fields.get("relativePath"), request.getParameter("relativePath"),
                    fields.get("path"), request.getParameter("path")));
        }

        // An explicit id wins over any url.
        if (!StringUtil.isBlank(id)) {
            return (FileEntity) fileService.find(id);
        }
        if (url != null) {
            String name = url.substring(url.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            // "a/m/abc.docx" gives id "abc"; the record is accepted only if its stored url equals
            // the given url exactly.
            String idFromUrl = dot > 0 ? name.substring(0, dot) : name;
            if (!idFromUrl.isEmpty()) {
                FileEntity file = (FileEntity) fileService.find(idFromUrl);
                if (file != null && url.equals(file.getUrl())) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * 从 /uploads/kms/&lt;url&gt;（可带协议、主机、上下文路径与查询串）中取出 &lt;url&gt;
     */
    private static String urlOf(String value) {
        if (StringUtil.isBlank(value)) {
            return null;
        }
        // Uses the first occurrence, so a prefix such as "/ctx/uploads/kms/a/b.docx?t=1" yields
        // "a/b.docx".
        int index = value.indexOf(UPLOAD_FOLDER);
        if (index < 0) {
            return null;
        }
        String url = value.substring(index + UPLOAD_FOLDER.length());
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        return url.isEmpty() ? null : url;
    }

    /**
     * 删除旧的预览 PDF（目录结构同 FileUtil.getPdfFile），以便预览时重新转换
     */
    private static void deletePreviewPdf(String basePath, FileEntity file) {
        try {
            String url = file.getUrl();
            if (StringUtil.isBlank(file.getType())) {
                return;
            }
            int index = url.lastIndexOf("/");
            String path = url.substring(0, index + 1);
            String name = url.substring(index + 1);
            // For url "a/b.docx" with type docx, this is "a/PDF/b.pdf"; failures are only logged.
            File pdf = new File(basePath + path + "PDF/" + name.replace(file.getType(), "pdf"));
            if (pdf.isFile() && !pdf.delete()) {
                log.warn("无法删除旧的预览文件: {}", pdf);
            }
        } catch (Exception e) {
            log.warn("删除旧的预览文件失败: {}", e.toString());
        }
    }

    private static String firstNotBlank(String... values) {
        for (String value : values) {
            if (!StringUtil.isBlank(value)) {
                // The returned value is trimmed; null when every value is blank.
                return value.trim();
            }
        }
        return null;
    }

    private static void answer(HttpServletResponse response, int status, int errcode, String errmsg,
            Map<String, Object> data) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        StringBuilder json = new StringBuilder();
        // The JSON is built by hand: numbers are written bare, and everything else is quoted and
        // escaped.
        json.append("{\"errcode\":").append(errcode).append(",\"errmsg\":\"").append(escape(errmsg)).append('"');
        if (data != null) {
            json.append(",\"data\":{");
            boolean first = true;
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (!first) {
                    json.append(',');
                }
                first = false;
                json.append('"').append(escape(entry.getKey())).append("\":");
                Object value = entry.getValue();
                if (value instanceof Number) {
                    json.append(value);
                } else {
                    json.append('"').append(escape(String.valueOf(value))).append('"');
                }
            }
            json.append('}');
        }
        json.append('}');
        response.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
