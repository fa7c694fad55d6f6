/*
 * Shared base bean for files and folders. It holds id and name, location (disk, parent folder,
 * path), creator, dates, byte size and a folder flag, with plain accessors and no further logic.
 * The folder flag is the only field that tells a folder from a file.
 */
package com.almevio.km.core.file.model;

import java.util.Date;

/**
 * 文件对象（文件与文件夹的公共父类）
 * <p>
 * FileEntity（文件，表 KMS_FILE）与 FolderEntity（文件夹，表 KMS_FOLDER）均继承此类，
 * 文件夹列表中两者以 UNION 方式一起查询，由 folder 属性区分。
 */
public class FileObject implements IFile {

    /**
     * Fixed so serialized instances stay compatible, including those of subclasses that inherit
     * these fields.
     */
    private static final long serialVersionUID = 4730953781542719813L;

    // 主键
    private String id;
    // 名称
    private String name;
    // 所属网盘ID
    private String diskId;
    // 所属文件夹ID
    private String folderId;
    // 路径（上级文件夹ID链）
    private String path;
    // 创建者名称
    private String creator;
    // 创建者ID
    private String creatorId;
    // 创建时间
    private Date createDate;
    // 最后修改时间
    private Date lastModifyDate;
    // 大小（字节），对应列 DIMENSION
    private long size;
    // 是否文件夹
    private boolean folder;

    /**
     * Leaves folder false and size 0, so a bare instance reads as an empty file until set.
     */
    public FileObject() {
    }

    /**
     * Satisfies IFile's id accessor.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it changes this object; the same
     * holds for lastModifyDate.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getLastModifyDate() {
        return lastModifyDate;
    }

    public void setLastModifyDate(Date lastModifyDate) {
        this.lastModifyDate = lastModifyDate;
    }

    /**
     * A long, so sizes above 2 GB fit.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * FolderEntity's constructor sets this to true; nothing else here changes it.
     */
    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

}
