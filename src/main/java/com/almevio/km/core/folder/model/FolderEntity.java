/*
 * Folder bean that adds a type code and a sort number to the fields inherited from FileObject.
 */
package com.almevio.km.core.folder.model;

import com.almevio.km.core.file.model.FileObject;

/**
 * 文件夹（表 KMS_FOLDER）。
 * <p>
 * 类型：0 普通目录，1 收藏目录（虚拟目录），2 网盘根目录，3 归档目录。
 * 其余属性（id、name、path、diskId、folderId、creator、日期等）继承自 FileObject。
 */
public class FolderEntity extends FileObject {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = -2186467395012437281L;

    /** 类型 */
    private int type;

    /** 排序号（置顶时为同级最大值+1，取消置顶为0） */
    private int orderNo;

    /**
     * Sets the inherited folder flag, so each instance reads as a folder; a caller can still clear
     * it with setFolder(false).
     */
    public FolderEntity() {
        setFolder(true);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrderNo() {
        return orderNo;
    }

    /**
     * Stores any int; the pinning rule in the field comment is applied by callers, not here.
     */
    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

}
