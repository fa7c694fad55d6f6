/*
 * Reads a conversion task file as UTF-8 and returns one source path per non-blank line. Any
 * failure ends in an empty or partial list, never an exception.
 */
package com.almevio.km.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文档转换任务文件的读取。
 * <p>
 * 任务文件放在 &lt;数据根目录&gt;/uploads/convert 下, UTF-8 文本, 每行一个待转换源文件的绝对路径;
 * 由 cn.myapps.common.util.FileWriteUtil.writeKmConvertTask 写入 (同一格式)。
 */
public class FileWrite {

    private static final Logger log = LoggerFactory.getLogger(FileWrite.class);

    private FileWrite() {
    }

    /**
     * 读取转换任务文件
     *
     * @param path 任务文件路径
     * @return 各行的源文件路径 (去掉首尾空白, 跳过空行); 文件不存在或读不了时为空列表
     */
    public static List<String> readFile(String path) {
        List<String> lines = new ArrayList<String>();
        // A null path, a missing file or a directory all give an empty list.
        if (path == null) {
            return lines;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return lines;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // 去掉可能的 BOM
                String value = line.replace("\uFEFF", "").trim();
                if (!value.isEmpty()) {
                    lines.add(value);
                }
            }
        } catch (IOException e) {
            // readAllLines reads the whole file before the loop runs, so a read or decoding error
            // leaves the list empty.
            log.error("读取转换任务文件失败: " + path, e);
        }
        return lines;
    }
}
