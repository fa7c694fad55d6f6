/*
 * Stand-in for the myapps platform's FTP client cn.myapps.util.ftp.FtpUtils. Only reached with file.mode.use-ftp=true, which
 * is off here; no FTP server is configured, so every call refuses.
 */
package cn.myapps.util.ftp;

import java.io.File;
import java.io.InputStream;

public class FtpUtils {

    public static boolean hasFile(String host, String user, String pwd, int port, String remotePath) {
        return false;
    }

    public static File downloadFile(String host, String user, String pwd, int port, String remoteDir, String localDir,
                                    String fileName) {
        throw new UnsupportedOperationException("FTP is not available");
    }

    public static boolean bcxUploadFile(String host, String user, String pwd, int port, String remotePath,
                                        String localFilePath) {
        return false;
    }

    public static boolean bcxUploadFile(String host, String user, String pwd, int port, String remotePath, InputStream in) {
        return false;
    }
}
