/*
 * Receives a file in chunks so that an interrupted client can resume. A GET reports how many bytes
 * of the <nFileId>.tmp file exist. Each POST first truncates that file to the chunk's offset and
 * then writes the chunk there. When the file length equals the declared total, complete renames
 * the file and registers it through FileService and FolderService. The .tmp file on disk is the
 * only state shared between requests; writes to one file are serialized by a striped lock, and the
 * tmp file is searched in this month's and last month's directories.
 */
package com.almevio.km.web;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.common.util.Security;

import com.almevio.conf.DepartmentAPI;
import com.almevio.conf.FeignConfig;
import com.almevio.km.common.model.ResultWarp;
import com.almevio.km.common.utils.SpringApplicationContextUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.knowledge.engine.KnowledgeMapEngine;
import com.almevio.login.model.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 托盘客户端断点续传上传服务，映射到 /tray/service/upload/*
 * <p>
 * 协议：
 * <ul>
 * <li>GET ?action=queryUploadSize&amp;nDiskId&amp;nDirId&amp;nFileId：输出已接收的字节数（&lt;dir&gt;/&lt;nFileId&gt;.tmp 的长度，不存在为 0）；</li>
 * <li>POST multipart：字段 nFileId、nDirId、offset、fileLength 与一个文件部分。把 .tmp 截到 offset 后，在 offset 处写入该部分；
 * 长度达到 fileLength 时改名为 &lt;nFileId&gt;.&lt;ext&gt; 并登记为 KMS 文件。</li>
 * </ul>
 * 响应体为状态码：200 成功，101 客户端断开，-100 解析错误，-200 服务器错误。
 * &lt;dir&gt; 为 &lt;PropertyUtil.getPath()&gt;/uploads/kms/&lt;diskId&gt;/&lt;yyyyMM&gt;，与网页上传相同。
 * <p>
 * 安全过滤器不对此路径校验 token：用户取自 accessToken cookie。
 */
public class BreakpointUploadServlet extends HttpServlet {

    private static final long serialVersionUID = 3516097382664820183L;

    private static final Logger log = LoggerFactory.getLogger(BreakpointUploadServlet.class);

    /**
     * Each code is written as the whole response body in plain decimal text. The HTTP status stays
     * 200 except for the unauthorized case.
     */
    public static final int STATE_OK = 200;
    public static final int STATE_DISCONNECTED = 101;
    public static final int STATE_PARSE_ERROR = -100;
    public static final int STATE_SERVER_ERROR = -200;

    /** nFileId 只允许安全字符，防止路径穿越 */
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");

    /** 同一文件的分片串行处理（按 nFileId 分段加锁） */
    private static final Object[] LOCKS = new Object[64];

    static {
        // The 64 monitors are created once, at class load. Each file id maps to one slot, so
        // chunks of the same file never write at the same time, while unrelated ids that share a
        // slot also wait for each other.
        for (int i = 0; i < LOCKS.length; i++) {
            LOCKS[i] = new Object();
        }
    }

    public BreakpointUploadServlet() {
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String action = request.getParameter("action");
        if (!"queryUploadSize".equals(action)) {
            answer(response, STATE_PARSE_ERROR);
            return;
        }
        String fileId = request.getParameter("nFileId");
        // The id is checked before it is used in a file name. The pattern permits only letters,
        // digits, underscore and hyphen, 1 to 64 characters, so it holds no separators or dots.
        if (fileId == null || !SAFE_ID.matcher(fileId).matches()) {
            answer(response, STATE_PARSE_ERROR);
            return;
        }
        try {
            // The folder's disk wins when nDirId names an existing folder; nDiskId is only a
            // fallback.
            String diskId = diskIdOf(request.getParameter("nDirId"), request.getParameter("nDiskId"));
            if (StringUtil.isBlank(diskId)) {
                answer(response, STATE_PARSE_ERROR);
                return;
            }
            File tmp = findTmpFile(diskId, fileId);
            // A missing tmp file reports 0, which tells the client to start at offset 0.
            answer(response, tmp != null ? tmp.length() : 0L);
        } catch (Exception e) {
            log.error("查询已上传大小失败", e);
            answer(response, STATE_SERVER_ERROR);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            answer(response, STATE_PARSE_ERROR);
            return;
        }
        List<FileItem> items = null;
        try {
            // The file count cap makes parseRequest fail on more than 100 parts. That failure is
            // an ordinary FileUploadException and is answered with the parse-error code.
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setHeaderEncoding("UTF-8");
            upload.setFileCountMax(100);
            // IOFileUploadException is a subclass of FileUploadException, so it must be caught
            // first to tell a dropped connection (101) from malformed content (-100).
            items = upload.parseRequest(request);
        } catch (FileUploadBase.IOFileUploadException e) {
            // 读取请求体时连接中断
            log.info("客户端断开: {}", e.toString());
            answer(response, STATE_DISCONNECTED);
            return;
        } catch (FileUploadException e) {
            log.warn("解析上传内容失败: {}", e.toString());
            answer(response, STATE_PARSE_ERROR);
            return;
        }

        try {
            Map<String, String> fields = new HashMap<String, String>();
            FileItem part = null;
            // Form fields are collected by name, with a repeated name keeping its last value. Only
            // the first file part is used; any others are ignored, but the finally block still
            // deletes them.
            for (FileItem item : items) {
                if (item.isFormField()) {
                    fields.put(item.getFieldName(), item.getString("UTF-8"));
                } else if (part == null) {
                    part = item;
                }
            }
            String fileId = fields.get("nFileId");
            String dirId = fields.get("nDirId");
            long offset;
            long fileLength;
            try {
                // A missing field throws NullPointerException from trim and a non-numeric one
                // throws NumberFormatException; both are RuntimeExceptions and map to the
                // parse-error code.
                offset = Long.parseLong(fields.get("offset").trim());
                fileLength = Long.parseLong(fields.get("fileLength").trim());
            } catch (RuntimeException e) {
                answer(response, STATE_PARSE_ERROR);
                return;
            }
            // The chunk must end within the declared length. For example, offset 1000 with a
            // 500-byte part and fileLength 1200 is rejected because 1500 exceeds 1200.
            if (part == null || fileId == null || !SAFE_ID.matcher(fileId).matches() || StringUtil.isBlank(dirId)
                    || offset < 0 || fileLength < 0 || offset + part.getSize() > fileLength) {
                answer(response, STATE_PARSE_ERROR);
                return;
            }

            FolderService folderService = SpringApplicationContextUtil.getBean(FolderService.class);
            // Unlike GET, POST requires nDirId to name an existing folder; the disk id comes only
            // from that folder.
            FolderEntity folder = (FolderEntity) folderService.find(dirId);
            if (folder == null) {
                answer(response, STATE_PARSE_ERROR);
                return;
            }
            String diskId = folder.getDiskId();

            // The user is resolved from the request token only after the folder check. Without a
            // user, the response has HTTP 401 and the body -200.
            String userId = currentUserId(request);
            if (StringUtil.isBlank(userId)) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                answer(response, STATE_SERVER_ERROR);
                return;
            }

            String originalName = fileNameOf(part, fields);
            // Masking the sign bit turns a negative hashCode into a non-negative value before the
            // modulo, so the index always falls in 0..63.
            Object lock = LOCKS[(fileId.hashCode() & 0x7fffffff) % LOCKS.length];
            synchronized (lock) {
                // A resumed upload keeps writing to the tmp file it started in, which may be in
                // last month's directory. A new upload starts in the current month's directory.
                File tmp = findTmpFile(diskId, fileId);
                if (tmp == null) {
                    File dir = new File(uploadDir(diskId, new Date()));
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("无法创建目录: " + dir);
                    }
                    tmp = new File(dir, fileId + ".tmp");
                }
                long length;
                try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
                    // Opening in rw mode creates an empty tmp file if none existed. If the file is
                    // shorter than offset, a gap would follow, so the chunk is refused and the
                    // client must query the size and resend from there.
                    if (raf.length() < offset) {
                        // 断点之前的内容缺失，客户端需从已接收的位置重传
                        answer(response, STATE_PARSE_ERROR);
                        return;
                    }
                    // Truncating first drops anything past offset from an earlier partial attempt,
                    // so a resent chunk replaces those bytes. For example, a 1500-byte tmp file
                    // with offset 1000 is cut to 1000 before writing.
                    raf.setLength(offset);
                    raf.seek(offset);
                    byte[] buffer = new byte[64 * 1024];
                    try (InputStream in = part.getInputStream()) {
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            raf.write(buffer, 0, len);
                        }
                    }
                    length = raf.length();
                }
                // After truncation and writing, length is offset plus the bytes read. Completion
                // needs exact equality, so a chunk that arrives shorter than expected leaves the
                // file pending.
                if (length == fileLength) {
                    complete(tmp, fileId, folder, diskId, originalName, userId);
                }
            }
            // A stored chunk that does not finish the file also answers 200; the client tracks
            // progress by offset.
            answer(response, STATE_OK);
        } catch (Exception e) {
            log.error("断点续传上传失败", e);
            answer(response, STATE_SERVER_ERROR);
        } finally {
            // items is non-null here because a failed parse returns earlier. Deleting the items
            // removes any temporary files that DiskFileItemFactory wrote for large parts.
            for (FileItem item : items) {
                item.delete();
            }
        }
    }

    /**
     * 文件接收完成：改名为 &lt;id&gt;.&lt;ext&gt;，并像网页上传一样登记文件
     */
    private void complete(File tmp, String fileId, FolderEntity folder, String diskId, String originalName,
            String userId) throws Exception {
        FileService fileService = SpringApplicationContextUtil.getBean(FileService.class);
        FolderService folderService = SpringApplicationContextUtil.getBean(FolderService.class);

        String extension = "";
        int dot = originalName.lastIndexOf('.');
        if (dot >= 0) {
            // The extension keeps its original case and has no dot, so "Plan.DOCX" gives "DOCX" as
            // both the stored suffix and the file type.
            extension = originalName.substring(dot + 1);
        }
        // 已存在同 ID 的文件时另取 ID
        String id = fileId;
        // The client's id is kept as the file id unless a file with that id is already registered;
        // then a random UUID is used instead.
        if (fileService.find(id) != null) {
            id = UUID.randomUUID().toString();
        }
        File dir = tmp.getParentFile();
        String storedName = extension.isEmpty() ? id : id + "." + extension;
        File stored = new File(dir, storedName);
        // A leftover file with the target name is deleted before the rename, because renameTo may
        // fail when the target exists.
        if (stored.exists() && !stored.delete()) {
            throw new IOException("无法覆盖文件: " + stored);
        }
        if (!tmp.renameTo(stored)) {
            throw new IOException("无法改名: " + tmp + " -> " + stored);
        }
        // 相对 uploads/kms 的路径：<diskId>/<yyyyMM>/<id>.<ext>
        String url = diskId + "/" + dir.getName() + "/" + storedName;

        String folderId = folder.getId();
        // The display name is whatever renameFileNameByRepeatFile returns for the original name in
        // this folder, while the stored file name uses the id.
        String name = fileService.renameFileNameByRepeatFile(originalName, folderId);
        String userName = userNameOf(userId);

        Date now = new Date();
        FileEntity file = new FileEntity();
        file.setId(id);
        file.setName(name);
        file.setType(extension);
        file.setFolderId(folderId);
        file.setSize(stored.length());
        file.setDiskId(diskId);
        file.setCreator(userName);
        file.setCreatorId(userId);
        file.setCreateDate(now);
        // The file's path is the folder's path followed by the folder id.
        file.setPath(folder.getPath() + "/" + folderId);
        file.setUrl(url);
        file.setOriginType(FileEntity.ORIGIN_TYPE_UPLOAD);
        file.setLastModifyDate(now);
        // The folder's last-modified date is set to the new file's creation time right after the
        // file record is created.
        fileService.create(file);
        folderService.updateLastModifyDate(file.getFolderId(), file.getCreateDate());
        // Failure to add the title to the knowledge map is only logged; the file stays stored and
        // registered. The title is the name without its last extension, and a name starting with a
        // dot keeps the whole name.
        try {
            int nameDot = file.getName().lastIndexOf(".");
            String title = nameDot > 0 ? file.getName().substring(0, nameDot) : file.getName();
            KnowledgeMapEngine.addIndex(title, file.getUrl());
        } catch (Exception e) {
            log.warn("知识图谱索引失败: {}", e.toString());
        }
    }

    /**
     * 当前用户：accessToken cookie
     */
    private static String currentUserId(HttpServletRequest request) {
        String userId = null;
        try {
            // Any exception while reading the token is logged at debug level and treated as having
            // no user.
            userId = Security.getUserIdFromToken(request);
        } catch (Exception e) {
            log.debug("token 解析失败: {}", e.toString());
        }
        return StringUtil.isBlank(userId) ? null : userId.trim();
    }

    /**
     * 通过用户平台取得用户名，取不到时使用用户 ID
     */
    private static String userNameOf(String userId) {
        try {
            DepartmentAPI userApi = SpringApplicationContextUtil.getBean(DepartmentAPI.class);
            // The token for this user is stored in FeignConfig.ACCESS_TOKEN before getUserById is
            // called through the Feign client.
            FeignConfig.ACCESS_TOKEN.set(Security.getToken(userId));
            ResultWarp<User> result = userApi.getUserById(userId);
            User user = result != null ? result.getData() : null;
            if (user != null && !StringUtil.isBlank(user.getName())) {
                return user.getName();
            }
        } catch (Exception e) {
            log.warn("获取用户 {} 失败: {}", userId, e.toString());
        }
        // The user id is used as the creator name when the lookup fails, returns no data or
        // returns a blank name.
        return userId;
    }

    /**
     * 文件名：文件部分的原始文件名（去掉路径），没有时取字段 fileName
     */
    private static String fileNameOf(FileItem part, Map<String, String> fields) {
        // The multipart file name wins over the fileName field. A browser-style full path such as
        // "C:\x\report.docx" is reduced to "report.docx", and a name that ends up blank becomes
        // "untitled".
        String name = part.getName();
        if (StringUtil.isBlank(name)) {
            name = fields.get("fileName");
        }
        if (StringUtil.isBlank(name)) {
            return "untitled";
        }
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        return name.isEmpty() ? "untitled" : name;
    }

    /**
     * 目标文件夹所在网盘；文件夹不存在时用参数 nDiskId
     */
    private static String diskIdOf(String dirId, String diskId) throws Exception {
        // An existing folder's disk id is returned without a pattern check, while a raw nDiskId
        // must match the id pattern before it is used in a path.
        if (!StringUtil.isBlank(dirId)) {
            FolderEntity folder = (FolderEntity) SpringApplicationContextUtil.getBean(FolderService.class).find(dirId);
            if (folder != null) {
                return folder.getDiskId();
            }
        }
        if (!StringUtil.isBlank(diskId) && SAFE_ID.matcher(diskId).matches()) {
            return diskId;
        }
        return null;
    }

    private static String uploadDir(String diskId, Date date) {
        // Builds <PropertyUtil.getPath()>/uploads/kms/<diskId>/<yyyyMM>, with a Locale.ROOT
        // formatter so the month digits do not depend on the server locale.
        return PropertyUtil.getPath() + "/uploads/kms/" + diskId + "/"
                + new SimpleDateFormat("yyyyMM", Locale.ROOT).format(date);
    }

    /**
     * 查找未完成的 .tmp 文件：本月目录，其次上月目录（跨月续传）
     */
    private static File findTmpFile(String diskId, String fileId) {
        // Only the current and previous months are searched. A tmp file older than that is not
        // found, and the upload restarts from 0 in a new file.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 2; i++) {
            File tmp = new File(uploadDir(diskId, calendar.getTime()), fileId + ".tmp");
            if (tmp.isFile()) {
                return tmp;
            }
            calendar.add(Calendar.MONTH, -1);
        }
        return null;
    }

    /**
     * Writes the value as decimal text with no newline. GET uses the same channel for byte counts,
     * so the body is either a size or one of the status codes.
     */
    private static void answer(HttpServletResponse response, long state) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        response.getOutputStream().write(String.valueOf(state).getBytes(StandardCharsets.UTF_8));
    }
}
