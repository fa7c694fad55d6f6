/*
 * Starts an in-process fake FTP server on a free port and points the FileModeConfig settings at
 * it, then checks two flows. First, a signed PDF posted to the shared scanSignature endpoint is
 * uploaded under the configured base path and its local copy is deleted. Second, with FTP use
 * switched on, a conversion reads its DOCX source from the server and writes the PDF back there.
 * The settings and the server are reset in the finally block because the config object holds state
 * that outlives this test.
 */
package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almevio.conf.FileModeConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.springframework.http.HttpMethod;

/**
 * FTP 存储 (file.mode.*, 本机的 FTP 服务): 签章后的 PDF 上传 (/shared/convert/scanSignature);
 * use-ftp=true 时转换从 FTP 下载源文件, 再把 PDF 传上去
 */
class FtpStorageTest extends ConvertTestSupport {

    @Test
    void scanSignatureAndConversionThroughFtp() throws Exception {
        FakeFtpServer server = new FakeFtpServer();
        // Port 0 makes the server bind a free port; setPort below runs after start, so it reads
        // the port actually bound.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("kms", "secret", "/"));
        FileSystem files = new UnixFakeFileSystem();
        // The root directory has to exist in the fake file system because it is the account's home
        // directory given to UserAccount.
        files.add(new DirectoryEntry("/"));
        server.setFileSystem(files);
        server.start();
        // file.mode.* 的绑定写的是静态字段, 测完还原 application.properties 的值
        FileModeConfig mode = new FileModeConfig();
        mode.setHost("127.0.0.1");
        mode.setPort(server.getServerControlPort());
        mode.setUserName("kms");
        mode.setPassword("secret");
        mode.setFilePath("/store");
        try {
            String folder = "/uploads/kms/" + unique("iss17-ftp");
            byte[] signedBytes = "%PDF-1.4 signed".getBytes(StandardCharsets.UTF_8);
            File signed = write(new File(dataDir(folder + "/out"), "s.pdf"), signedBytes);
            String answer = JSON.readTree(rest.postForEntity("/shared/convert/scanSignature",
                    Collections.singletonMap("tempUrl", folder + "/out/s.pdf"), String.class).getBody()).path("data").asText();
            assertEquals("1", answer);
            // The remote path is the base path /store followed by the file's local relative path,
            // e.g. /store/uploads/kms/<unique>/out/s.pdf.
            assertArrayEquals(signedBytes, contents(files, "/store" + folder + "/out/s.pdf"));
            assertFalse(signed.exists());

            mode.setUseFtp(true);
            // The source exists only on the server and not under the local data directory, so the
            // conversion can succeed only by downloading it.
            FileEntry source = new FileEntry("/store" + folder + "/report.docx");
            source.setContents(docx("FTP 上的报告"));
            files.add(source);
            answer = call(HttpMethod.POST, "u-admin", "/api/kms/convert/fileToPdf",
                    Collections.singletonMap("filePath", folder + "/report.docx")).path("data").asText();
            // The answer is a relative path: the PDF goes to a swf folder beside the source with
            // the extension changed, so .../report.docx becomes .../swf/report.pdf; it is then
            // read from /store plus that path.
            assertEquals(folder + "/swf/report.pdf", answer);
            // The bytes are copied to a local file because pdfText works on files; the expected
            // extracted text has no space where the source text had one.
            File pdf = write(new File(root(), folder + "/from-ftp.pdf"), contents(files, "/store" + answer));
            assertTrue(pdfText(pdf).contains("FTP上的报告"));
        } finally {
            mode.setUseFtp(false);
            mode.setHost("");
            mode.setPort(21);
            mode.setUserName("");
            mode.setPassword("");
            mode.setFilePath("");
            server.stop();
        }
    }

    /**
     * The cast assumes the path names a file entry; a missing path makes getEntry yield nothing
     * usable and the call fails.
     */
    private static byte[] contents(FileSystem files, String path) throws Exception {
        return ((FileEntry) files.getEntry(path)).createInputStream().readAllBytes();
    }
}
