/*
 * Runs one-time startup work when the root application context is refreshed. It first starts the
 * folder monitor and then calls InitInstance.init(). Each step has its own catch, so a failure in
 * the first step does not stop the second. It logs the elapsed time at the end.
 */
package com.almevio.conf;

import com.almevio.km.init.InitInstance;
import com.almevio.km.monitorconver.MonitorFolder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class KmsStartListener implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(KmsStartListener.class);

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Child contexts publish their own refresh events to parent listeners, so returning unless
        // there is no parent keeps initialization from running twice.
        if (contextRefreshedEvent.getApplicationContext().getParent() != null) return;
        logger.error("初始化开始");
        long start = System.currentTimeMillis();
        MonitorFolder monitorFolder = new MonitorFolder();
        try {
            //初始化文件监听器
            monitorFolder.initFileMonitor();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            InitInstance.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.error("初始化结束，用时：" + (System.currentTimeMillis() - start)+" ms.");
    }
}
