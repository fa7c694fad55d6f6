/*
 * Checks that the PDF watcher reindexes a file when the PDF stored for it under uploads/kms is
 * replaced. A text file is uploaded and indexed, then its PDF is swapped for one holding a new
 * word. Search must then find only the new word, and only one entry for the file.
 */
package com.almevio.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.myapps.common.util.PropertyUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * 任务 4: 启动时开始的 PDF 监视 (&lt;数据根目录&gt;/uploads/kms) 为出现的 PDF (文件名 = 文件 id) 建索引, 只建一条
 */
class PdfWatcherTest extends SearchTestSupport {

    @Test
    void pdfAppearingUnderUploadsIsIndexed() throws Exception {
        String disk = deptDisk();
        String oldWord = word(), newWord = word();
        String file = upload("u-zhangsan", disk, "监视.txt", oldWord.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> search("u-zhangsan", oldWord, "&scope=1").path("rowCount").asInt() == 1);

        // 文件的 PDF (<网盘>/<年月>/PDF/<id>.pdf) 换成另一个: 先删掉, 再放进新的
        File pdf;
        try (Stream<Path> files = Files.walk(new File(PropertyUtil.getPath() + "/uploads/kms/" + disk).toPath())) {
            pdf = files.filter(p -> p.endsWith("PDF/" + file + ".pdf")).findFirst().get().toFile();
        }
        // Deleting first and pausing half a second lets the watcher see the removal apart from the
        // new file's arrival.
        Files.delete(pdf.toPath());
        Thread.sleep(500);
        // The new PDF is written one folder up as a .tmp file, so nothing partial ever appears in
        // the PDF folder under the watched name.
        Path tmp = Files.write(new File(pdf.getParentFile().getParentFile(), file + ".tmp").toPath(), pdf("飞艇", newWord));
        // The atomic move makes the complete PDF appear at the expected path in one step.
        Files.move(tmp, pdf.toPath(), StandardCopyOption.ATOMIC_MOVE);

        waitFor(() -> search("u-zhangsan", newWord, "&scope=1").path("rowCount").asInt() == 1);
        // A single id for the new word, with the old word gone, shows the entry was replaced
        // rather than duplicated.
        assertEquals(Collections.singletonList(file), ids(search("u-zhangsan", newWord, "&scope=1")));
        assertEquals(0, search("u-zhangsan", oldWord, "&scope=1").path("rowCount").asInt());
    }
}
