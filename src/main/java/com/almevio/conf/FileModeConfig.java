/*
 * Binds the file.mode.* properties into static fields through instance setters. Spring's binder
 * fills the values on the bean, and any code can then read them through the static getters without
 * injection. Until binding happens, the getters return the defaults: false, null or 0.
 */
package com.almevio.conf;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "file.mode")
public class FileModeConfig {

    /**
     * Defaults to false when file.mode.use-ftp is not configured.
     */
    private static Boolean useFtp = false;

    private static String host;

    private static String userName;

    private static String password;

    private static int port;

    private static String filePath;

    public static Boolean getUseFtp() {
        return useFtp;
    }

    /**
     * Non-static so the property binder can call it on the bean instance, even though it writes
     * shared static state.
     */
    public void setUseFtp(Boolean useFtp) {
        FileModeConfig.useFtp = useFtp;
    }

    public static String getHost() {
        return host;
    }

    public void setHost(String host) {
        FileModeConfig.host = host;
    }

    public static String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        FileModeConfig.userName = userName;
    }

    public static String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        FileModeConfig.password = password;
    }

    public static int getPort() {
        return port;
    }

    public void setPort(int port) {
        FileModeConfig.port = port;
    }

    public static String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        FileModeConfig.filePath = filePath;
    }
}
