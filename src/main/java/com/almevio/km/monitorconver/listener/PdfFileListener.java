/*
 * Keeps the search index in step with PDFs in a watched folder: a created PDF is added to the
 * index and a changed one is updated, using the file entity and disk found from the file name.
 * Deletions are ignored.
 */
package com.almevio.km.monitorconver.listener;

import com.almevio.km.common.utils.SpringApplicationContextUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.search.engine.SearchEngine;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

public class PdfFileListener extends FileAlterationListenerAdaptor {
    /**
     * 文件创建执行
     */
    @Override
    public void onFileCreate(File file) {
        // Action 1 means add to the index; 2, passed from onFileChange, means update.
        this.readTaskAndConvert(file, 1);
    }

    /**
     * 文件创建修改
     */
    @Override
    public void onFileChange(File file) {
        this.readTaskAndConvert(file, 2);
    }

    /**
     * 文件删除
     */
    @Override
    public void onFileDelete(File file) {

    }

    /**
     * 为主机中的即将转换的PDF文件添加索引
     *
     * @param file PDF文档
     */
    private void readTaskAndConvert(File file, int action) {
        try {
            // The extension is the text after the last dot and is compared ignoring case, so
            // "a.PDF" is handled too.
            String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            if (extension.equalsIgnoreCase("pdf")) {
                // The entity id is everything before the last dot, so "abc.min.pdf" yields
                // "abc.min".
                String id = file.getName().substring(0, file.getName().lastIndexOf("."));
                FileService fileService = SpringApplicationContextUtil.getBean(FileService.class);
                // 查找文件实例
                FileEntity fileEntity = fileService.find(id);
                //判断查找到的实体是否为空
                if (fileEntity != null) {
                    //查找当前文件对应的磁盘
                    DiskService diskService = SpringApplicationContextUtil.getBean(DiskService.class);
                    Disk disk = diskService.find(fileEntity.getDiskId());
                    //将当前文件交给搜索引擎处理
                    if (disk != null) {
                        // Reached only when both the entity and its disk exist; an action other
                        // than 1 or 2 indexes nothing.
                        SearchEngine searchEngine = SpringApplicationContextUtil.getBean(SearchEngine.class);
                        if (action == 1) {
                            searchEngine.addIndex(fileEntity, disk);
                        } else if (action == 2) {
                            searchEngine.updateIndex(fileEntity, disk);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the event handler returns normally.
            e.printStackTrace();
        }
    }
}
