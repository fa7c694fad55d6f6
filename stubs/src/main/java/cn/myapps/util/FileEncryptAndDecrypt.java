/*
 * Stand-in for the myapps platform's cn.myapps.util.FileEncryptAndDecrypt (file encryption at rest). Encryption is off here:
 * no file is encrypted and a path is returned as it is.
 */
package cn.myapps.util;

public class FileEncryptAndDecrypt {

    public static String encryption = "false";

    public static boolean isEncrypt(String path) {
        return false;
    }

    public static String encrypt(String path) {
        return path;
    }
}
