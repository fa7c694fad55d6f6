/*
 * Covers single and zipped downloads, previews, permission probes and the outside share link,
 * acting as three users. The admin uploads, the dept-rd user may read, and the third user is
 * outside that department. Previews, watermarked downloads and share redirects depend on the PDF
 * the service converts in the background after an upload, so convertedPdf polls the static
 * /uploads/kms/ path until that PDF is served before any step that needs it. The downloads and
 * views counters on the file object are read back after each step to show that refused requests
 * leave them unchanged.
 */
package com.almevio.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almevio.km.core.file.service.FileService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * 下载 (job J6 of issue 6), 预览与权限探测 (J7), 两小时有效的外部分享链接 (J8)
 */
class DownloadPreviewTest extends FileTestSupport {

    /**
     * Used directly to insert a share record whose time value already lies in the past.
     */
    @Autowired
    private FileService fileService;

    @Test
    void downloadOneFileOrAZipOfFoldersAndFiles() throws Exception {
        String disk = rdDisk();
        byte[] content = utf8("下载 " + unique("dl"));
        String id = uploadFile("u-admin", disk, disk, unique("dl") + ".txt", content);
        String top = unique("zip");
        // The id in this upload's answer is kept as sub, and the folderId of its file object is
        // taken as the top folder handed to the zip download.
        String sub = uploadFolder("u-admin", "/api/kms/folder/upload", disk, disk, "/" + top + "/sub/one.txt")
                .at("/data/id").asText();
        String topId = fileObject(sub).get("folderId").asText();

        assertArrayEquals(content, bytes("u-wangwu", "/api/kms/download/" + id).getBody());
        // A fresh upload starts at 0 downloads, so one download makes it 1.
        assertEquals(1, fileObject(id).get("downloads").asInt());
        convertedPdf(disk, id); // the watermark is stamped on the upload's PDF
        // With a watermark string, the download answers a PDF, checked by its first four bytes.
        byte[] marked = bytes("u-wangwu", "/api/kms/download/" + id + "?watermarkString=wm").getBody();
        assertEquals("%PDF", new String(marked, 0, 4, "ISO-8859-1"));

        List<String> entries = new ArrayList<>();
        // The zip lists the folder's file by its path relative to the top folder's parent and the
        // single file by its bare name.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                bytes("u-wangwu", "/api/kms/downloads?folderIds=" + topId + "&fileIds=" + id).getBody()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.add(entry.getName());
            }
        }
        assertTrue(entries.contains(top + "/sub/one.txt"), entries.toString());
        assertTrue(entries.contains(fileObject(id).get("name").asText()), entries.toString());
        assertTrue(call(HttpMethod.GET, "u-wangwu", "/api/kms/downloadAble?folderIds=" + topId + "&fileIds=" + id, null)
                .get("data").asBoolean());
        // Kept so the refused download below can be shown not to count.
        int downloads = fileObject(id).get("downloads").asInt();

        // u-zhaoliu is not in dept-rd
        assertEquals(403, call(HttpMethod.GET, "u-zhaoliu", "/api/kms/downloadAble?folderIds=&fileIds=" + id, null)
                .get("errcode").asInt());
        // The refused download is answered with a 4xx status, and the downloads counter stays
        // where it was.
        ResponseEntity<byte[]> denied = bytes("u-zhaoliu", "/api/kms/download/" + id);
        assertTrue(denied.getStatusCode().is4xxClientError());
        assertEquals(downloads, fileObject(id).get("downloads").asInt());

        // the stored file is gone: the download fails instead of answering 200 with nothing
        assertTrue(stored(fileObject(id).get("url").asText()).delete());
        assertTrue(bytes("u-wangwu", "/api/kms/download/" + id).getStatusCode().isError());
    }

    /** 自定义网盘 (type 9) 对所有人开放: 下载同 downloadAble */
    @Test
    void anyoneDownloadsFromACustomDisk() throws Exception {
        Map<String, Object> custom = new HashMap<>();
        custom.put("name", unique("custom"));
        custom.put("orderNo", 1);
        // The disk is made like customDisk in the disk tests. The outside user is never granted
        // anything on it, yet the probe, the single download and the zip all succeed for that
        // user.
        String disk = call(HttpMethod.POST, "u-admin", "/api/kms/new/disk", custom).at("/data/id").asText();
        byte[] content = utf8(unique("custom"));
        String id = uploadFile("u-admin", disk, disk, unique("custom") + ".txt", content);
        String folder = uploadFolder("u-admin", "/api/kms/folder/upload", disk, disk, "/" + unique("zip") + "/one.txt")
                .at("/data/id").asText();

        assertTrue(call(HttpMethod.GET, "u-zhaoliu", "/api/kms/downloadAble?folderIds=" + folder + "&fileIds=" + id, null)
                .get("data").asBoolean());
        assertArrayEquals(content, bytes("u-zhaoliu", "/api/kms/download/" + id).getBody());
        byte[] zip = bytes("u-zhaoliu", "/api/kms/downloads?folderIds=" + folder + "&fileIds=" + id).getBody();
        // A zip archive starts with the bytes PK.
        assertEquals("PK", new String(zip, 0, 2, "ISO-8859-1"));
    }

    /** 预览 PDF 的地址 (相对 /uploads/kms/) */
    private String preview(String userId, String url) throws Exception {
        JsonNode answer = call(HttpMethod.GET, userId, url, null);
        // data is a JSON string that is parsed again; readable must be true before the PDF path is
        // trusted by the caller.
        JsonNode resource = JSON.readTree(answer.get("data").asText());
        assertTrue(resource.get("readable").asBoolean());
        return resource.get("pdfFileUrl").asText();
    }

    private boolean servedPdf(String pdf) {
        ResponseEntity<byte[]> answer = rest.getForEntity("/uploads/kms/" + pdf, byte[].class);
        // A PDF counts as served only when the status is 200 and the body starts with %PDF.
        return answer.getStatusCodeValue() == 200 && new String(answer.getBody(), 0, 4).equals("%PDF");
    }

    /** 上传在后台转换出的 PDF (相对 /uploads/kms/): 等到它可以取到 */
    private String convertedPdf(String disk, String id) throws Exception {
        // The path is the disk id, then the second segment of the file's stored url, then PDF and
        // the file id with .pdf; e.g. a url "d/seg/name.txt" contributes "seg".
        String pdf = disk + "/" + fileObject(id).get("url").asText().split("/")[1] + "/PDF/" + id + ".pdf";
        // Fails the test if the PDF is not served within two minutes.
        assertTrue(await(120, () -> servedPdf(pdf))); // the upload starts the conversion
        return pdf;
    }

    @Test
    void previewMakesAndServesThePdf() throws Exception {
        String disk = rdDisk();
        String id = uploadFile("u-admin", disk, disk, unique("pv") + ".txt", utf8("预览"));
        String pdf = convertedPdf(disk, id);
        // Each successful preview, desktop or mobile, answers the same PDF path and adds one view.
        assertEquals(pdf, preview("u-wangwu", "/api/kms/disks/" + disk + "/files/" + id + "/preview"));
        assertEquals(1, fileObject(id).get("views").asInt());
        assertEquals(pdf, preview("u-wangwu", "/api/kms/mobile/disks/" + disk + "/files/" + id + "/preview"));
        assertEquals(2, fileObject(id).get("views").asInt());

        assertTrue(call(HttpMethod.GET, "u-wangwu", "/api/kms/previewAble/files/" + id, null).get("data").asBoolean());
        assertTrue(call(HttpMethod.GET, "u-wangwu", "/api/kms/editAble/files/" + id, null).get("data").asBoolean());
        assertFalse(call(HttpMethod.GET, "u-wangwu", "/api/kms/file/isencrypt?fileUrl=" + fileObject(id).get("url").asText(),
                null).get("data").asBoolean());
        // The outside user is refused three ways: errcode 403 from the probe and from the disk
        // preview, and a 4xx status from the preview without a disk. None of these adds a view, so
        // views stays at 2.
        assertEquals(403, call(HttpMethod.GET, "u-zhaoliu", "/api/kms/previewAble/files/" + id, null).get("errcode").asInt());
        assertEquals(403, call(HttpMethod.GET, "u-zhaoliu", "/api/kms/disks/" + disk + "/files/" + id + "/preview", null)
                .get("errcode").asInt());
        assertTrue(exchange(HttpMethod.GET, "u-zhaoliu", "/api/kms/disks/files/" + id + "/preview", null)
                .getStatusCode().is4xxClientError());
        assertEquals(2, fileObject(id).get("views").asInt());
    }

    @Test
    void outsideShareLinkRedirectsToThePdfUntilItExpires() throws Exception {
        String disk = rdDisk();
        String name = unique("out") + ".txt";
        String id = uploadFile("u-admin", disk, disk, name, utf8("外部分享"));
        String pdf = convertedPdf(disk, id); // the link redirects to the upload's PDF
        String[] lines = call(HttpMethod.GET, "u-admin", "/api/kms/files/" + id + "/outsideshare", null)
                .get("data").asText().split("\r\n");
        assertEquals(name, lines[0]);
        assertEquals(403, call(HttpMethod.GET, "u-zhaoliu", "/api/kms/files/" + id + "/outsideshare", null)
                .get("errcode").asInt());
        // Only the part from /api/kms/ on is kept, so the link is resolved against this test
        // server's root.
        String link = lines[1].substring(lines[1].indexOf("/api/kms/"));

        // The JDK client does not follow redirects by default, so the 302 and its Location header
        // can be checked.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(rest.getRootUri() + link))
                .header(HttpHeaders.COOKIE, cookie("u-wangwu")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, answer.statusCode());
        String location = answer.headers().firstValue("Location").get();
        assertEquals(pdf, location.substring(location.indexOf("/uploads/kms/") + "/uploads/kms/".length()));

        // Inserts a share record keyed by the file id and random number 1 whose time lies one
        // second in the past. As a result, randomNum=1 reads as expired, and randomNum=2, which
        // has no record, reads as missing.
        fileService.insertFileOutSideShare(id + "_1", String.valueOf(System.currentTimeMillis() - 1000));
        assertEquals("该链接已失效！", exchange(HttpMethod.GET, "u-wangwu", "/api/kms/files/" + id
                + "/outsidepreview?randomNum=1", null).getBody());
        assertEquals("文件不存在！", exchange(HttpMethod.GET, "u-wangwu", "/api/kms/files/" + id
                + "/outsidepreview?randomNum=2", null).getBody());
    }
}
