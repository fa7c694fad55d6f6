/*
 * Reacts to task files that appear or change in a watched folder. Each line of the file is a
 * document path handed to the conversion engine, and the task file is then removed. Deletions are
 * only logged.
 */
package com.almevio.km.monitorconver.listener;

import com.almevio.km.common.utils.FileWrite;
import com.almevio.km.monitorconver.engine.ConvertEngine;

import java.io.File;
import java.util.List;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

public class FileListener extends FileAlterationListenerAdaptor {
    private static ConvertEngine convertEngine = new ConvertEngine();
    /**
     * 文件创建执行
     */
    @Override
    public void onFileCreate(File file) {
        System.out.println("创建了文件->" + file.getName());
        readTaskAndConvert(file);
    }

    /**
     * 文件创建修改
     */
    @Override
    public void onFileChange(File file) {
        System.out.println("更新了文件->" + file.getName());
        readTaskAndConvert(file);
    }

    /**
     * 文件删除
     */
    @Override
    public void onFileDelete(File file) {
        System.out.println("文件被删除了" + file.getName());
    }

    /**
     * 监听文件，获取文档转化任务
     *
     * @param file  文档
     */
    private void readTaskAndConvert(File file) {
        List<String> lists = FileWrite.readFile(file.getPath());
        // The list is read in full before the loop, so deleting the task file after the first path
        // does not stop the remaining paths from converting; the exists check makes later deletes
        // no-ops.
        for (String filePath : lists) {
            try {
                convertEngine.convertPdf(filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
