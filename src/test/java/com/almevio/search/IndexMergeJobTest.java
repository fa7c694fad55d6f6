/*
 * Checks that the index merge job is registered in Quartz with its cron trigger. It then checks
 * that running the job leaves the DISK index with a single segment. Uploads are added first until
 * the index has at least two segments, then the job is triggered repeatedly until the merge
 * succeeds.
 */
package com.almevio.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 任务 7: 索引合并任务 LuceneMegerOneJob 登记在 Quartz (默认每天凌晨 2 点), 一次运行把索引的段合并为一个
 */
class IndexMergeJobTest extends SearchTestSupport {

    @Autowired
    private Scheduler scheduler;

    @Test
    void mergeJobIsScheduledAndMergesSegments() throws Exception {
        CronTrigger trigger = (CronTrigger) scheduler.getTrigger(TriggerKey.triggerKey("luceneMegerOneTrigger"));
        // The cron fields read second 0, minute 0, hour 2, every day of the month and every month,
        // with no day-of-week constraint.
        assertEquals("0 0 2 * * ?", trigger.getCronExpression());
        assertEquals(JobKey.jobKey("luceneMegerOneJob"), trigger.getJobKey());

        // 每次上传提交一次索引, 多出一个段
        String disk = deptDisk();
        File index = indexDir("DISK");
        // At most three uploads are made, stopping early once the index directory exists and holds
        // two or more segments; `isDirectory` is tested first so `segments` never opens a missing
        // index.
        for (int i = 0; i < 3 && (!index.isDirectory() || segments(index) < 2); i++) {
            String bodyWord = word();
            upload("u-zhangsan", disk, word() + ".txt", bodyWord.getBytes(StandardCharsets.UTF_8));
            waitFor(() -> search("u-zhangsan", bodyWord, "&scope=1").path("rowCount").asInt() == 1);
        }
        assertTrue(segments(index) > 1);

        // 索引正被别的写入占用时, 这次合并拿不到写锁 (记在日志里): 再运行一次
        waitFor(() -> {
            // Each attempt triggers the job, gives it one second, then counts segments; waitFor's
            // 120-second bound caps the number of attempts.
            scheduler.triggerJob(JobKey.jobKey("luceneMegerOneJob"));
            Thread.sleep(1000);
            return segments(index) == 1;
        });
    }
}
