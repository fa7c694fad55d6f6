package com.almevio.convert;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.myapps.common.util.FileWriteUtil;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * 任务 3: 转换任务目录 &lt;数据根目录&gt;/uploads/convert 中的任务文件 (平台的 FileWriteUtil 所写) 被转换后删除
 */
class ConvertTaskTest extends ConvertTestSupport {

    @Test
    void taskFileIsConvertedAndRemoved() throws Exception {
        File dir = dataDir("/uploads/" + unique("iss11-task"));
        File sheet = write(new File(dir, "budget.xlsx"), xlsx("预算 budget"));
        String task = unique("task");

        FileWriteUtil.writeKmConvertTask(root().getPath(), task, sheet.getPath());

        File pdf = new File(dir, "swf/budget.pdf");
        File min = new File(dir, "swf/budget.min.pdf");
        waitFor(min::isFile);
        assertTrue(pdfText(pdf).contains("预算budget"));
        assertTrue(pdfText(min).contains("预算budget"));
        assertTrue(!new File(root(), "uploads/convert/" + task + ".txt").exists());
    }
}
