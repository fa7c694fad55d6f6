/*
 * Starts polling watchers on two folders under the PropertyUtil.getPath() root. Files in
 * uploads/convert go to FileListener and files in uploads/kms go to PdfFileListener.
 * initFileMonitor does the setup on a new thread, creating each folder if it is missing and
 * starting one FileAlterationMonitor per folder. Each monitor scans every 100 ms on its own
 * thread.
 */
package com.almevio.km.monitorconver;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.km.monitorconver.listener.FileListener;
import com.almevio.km.monitorconver.listener.PdfFileListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class MonitorFolder {
    public void initFileMonitor() throws IOException {
    	// The setup thread ends once both monitors are started, so the caller is not blocked. The
    	// monitors keep running on their own threads.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
			        // Order matters on failure: if the convert watcher setup throws, the kms
			        // watcher is never started, and the exception is only printed.
			        fileListener();
			        pdfFileListener();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}).start();
    }
    
    private void fileListener() throws Exception {
    	String filePath = PropertyUtil.getPath() + File.separator + "uploads"  + File.separator + "convert";
    	File file = new File(filePath);
    	if(!file.exists()) {
    		file.mkdirs();
    	}
    	// 轮训间隔 0.1 秒
        long interval = TimeUnit.MILLISECONDS.toMillis(100);
        // 创建一个文件观察器用于处理文件的格式
        FileAlterationObserver observer = new FileAlterationObserver(filePath);
        observer.addListener(new FileListener());
        FileAlterationMonitor monitor = new FileAlterationMonitor(interval, observer);
        monitor.start();
    }
    
    private void pdfFileListener() throws Exception {
    	String kmsPath = PropertyUtil.getPath() + File.separator +  "uploads"  + File.separator + "kms";
    	File file = new File(kmsPath);
    	if(!file.exists()) {
    		file.mkdirs();
    	}
    	// 轮训间隔 0.1 秒
        long interval = TimeUnit.MILLISECONDS.toMillis(100);
        // 创建一个文件观察器用于处理文件的格式
        FileAlterationObserver observer = new FileAlterationObserver(kmsPath);
        observer.addListener(new PdfFileListener());
        FileAlterationMonitor monitor = new FileAlterationMonitor(interval, observer);
        monitor.start();
    }
    
}
