/*
 * Stand-in for the myapps platform's FTP client cn.myapps.util.ftp.FtpUtils, handing on to commons-net's FTPClient (binary mode,
 * passive). Reached with file.mode.use-ftp=true (ConvertEngine) and by /shared/convert/scanSignature (PDFUtils.uploadFtpFile),
 * against the server named by the file.mode.* settings.
 */
package cn.myapps.util.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpUtils {

    public static boolean hasFile(String host, String user, String pwd, int port, String remotePath) {
        FTPClient ftp = new FTPClient();
        try {
            login(ftp, host, user, pwd, port);
            String[] names = ftp.listNames(remotePath);
            return names != null && names.length > 0;
        } catch (IOException e) {
            return false;
        } finally {
            close(ftp);
        }
    }

    /**
     * 下载 remoteDir 下的 fileName 到 localDir, 返回本地文件
     */
    public static File downloadFile(String host, String user, String pwd, int port, String remoteDir, String localDir,
                                    String fileName) throws Exception {
        FTPClient ftp = new FTPClient();
        File local = new File(localDir, fileName);
        local.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(local)) {
            login(ftp, host, user, pwd, port);
            if (!ftp.changeWorkingDirectory(remoteDir) || !ftp.retrieveFile(fileName, out)) {
                throw new FileNotFoundException(remoteDir + fileName);
            }
        } catch (Exception e) {
            local.delete();
            throw e;
        } finally {
            close(ftp);
        }
        return local;
    }

    public static boolean bcxUploadFile(String host, String user, String pwd, int port, String remotePath,
                                        String localFilePath) {
        try (InputStream in = new FileInputStream(localFilePath)) {
            return bcxUploadFile(host, user, pwd, port, remotePath, in);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 上传到 remotePath, 缺少的远程目录逐级创建
     */
    public static boolean bcxUploadFile(String host, String user, String pwd, int port, String remotePath, InputStream in) {
        FTPClient ftp = new FTPClient();
        try {
            login(ftp, host, user, pwd, port);
            String[] parts = remotePath.split("/");
            if (remotePath.startsWith("/")) {
                ftp.changeWorkingDirectory("/");
            }
            for (int i = 0; i < parts.length - 1; i++) {
                if (!parts[i].isEmpty() && !ftp.changeWorkingDirectory(parts[i])) {
                    ftp.makeDirectory(parts[i]);
                    ftp.changeWorkingDirectory(parts[i]);
                }
            }
            return ftp.storeFile(parts[parts.length - 1], in);
        } catch (IOException e) {
            return false;
        } finally {
            close(ftp);
        }
    }

    private static void login(FTPClient ftp, String host, String user, String pwd, int port) throws IOException {
        ftp.setControlEncoding("UTF-8");
        ftp.connect(host, port);
        if (!ftp.login(user, pwd)) {
            throw new IOException("FTP login failed: " + ftp.getReplyString());
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
    }

    private static void close(FTPClient ftp) {
        try {
            ftp.disconnect();
        } catch (IOException ignored) {
        }
    }
}
