/*
 * Stand-in for the myapps platform's cn.myapps.common.util.PropertyUtil (settings and data root), which cannot be had.
 * The data root is read before Spring starts: system property "kms.path", else environment KMS_PATH, else "kms.path" of the
 * classpath application.properties, else the folder "data" under the working directory.
 */
package cn.myapps.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropertyUtil {

    /**
     * 数据根目录 (绝对路径), 上传文件在其下的 uploads/ 中
     */
    public static String getPath() {
        String path = System.getProperty("kms.path");
        if (StringUtil.isBlank(path)) {
            path = System.getenv("KMS_PATH");
        }
        if (StringUtil.isBlank(path)) {
            path = getProp("application").getProperty("kms.path");
        }
        if (StringUtil.isBlank(path)) {
            path = "data";
        }
        File root = new File(path).getAbsoluteFile();
        root.mkdirs();
        return root.getPath();
    }

    /**
     * 读取类路径下的 name.properties (UTF-8); 不存在时为空
     */
    public static Properties getProp(String name) {
        Properties props = new Properties();
        try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(name + ".properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
