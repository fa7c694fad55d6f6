/* Stand-in for the myapps platform's cn.myapps.designtime.common.util.fs.VirtualFileSystemUtils: writes to the local file system. */
package cn.myapps.designtime.common.util.fs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VirtualFileSystemUtils {

    public static void writeStringToFile(String path, String data) {
        try {
            Path file = Paths.get(path);
            Files.createDirectories(file.getParent());
            Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
