/*
 * Stand-in for the myapps platform's cn.myapps.common.util.FileWriteUtil (which cannot be had): only the writer of
 * KMS conversion tasks. The task format is the one com.almevio.km.common.utils.FileWrite.readFile reads.
 */
package cn.myapps.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileWriteUtil {

    private FileWriteUtil() {
    }

    /**
     * 写入一个文档转换任务: &lt;rootPath&gt;/uploads/convert/&lt;uuid&gt;.txt, UTF-8, 一行源文件的绝对路径。
     * 先写在被监听的目录之外, 再改名移入, 监听者不会读到写了一半的文件; 同名的未处理任务被替换。
     *
     * @param rootPath       数据根目录
     * @param uuid           任务名
     * @param sourceFilePath 待转换源文件的绝对路径
     */
    public static void writeKmConvertTask(String rootPath, String uuid, String sourceFilePath) throws Exception {
        if (sourceFilePath == null || sourceFilePath.trim().isEmpty()) {
            throw new IllegalArgumentException("sourceFilePath is empty");
        }
        if (uuid == null || uuid.trim().isEmpty() || uuid.contains("/") || uuid.contains("\\")) {
            throw new IllegalArgumentException("invalid task name: " + uuid);
        }
        File taskDir = new File(rootPath, "uploads" + File.separator + "convert");
        File pendingDir = new File(rootPath, "uploads" + File.separator + "temp" + File.separator + "convert-task");
        taskDir.mkdirs();
        pendingDir.mkdirs();
        File pending = new File(pendingDir, uuid + "." + System.nanoTime() + ".tmp");
        File task = new File(taskDir, uuid + ".txt");
        try {
            Files.write(pending.toPath(), (sourceFilePath.trim() + "\n").getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(pending.toPath(), task.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(pending.toPath(), task.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(pending.toPath());
        }
    }
}
