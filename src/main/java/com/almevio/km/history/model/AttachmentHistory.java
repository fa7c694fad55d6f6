/*
 * Entity bean for one stored version of an attachment. It records who made the version and when,
 * the title, source attachment id, size, path, a temporary flag, version number and MD5, with
 * getters and setters only.
 */
package com.almevio.km.history.model;

import java.util.Date;

import com.almevio.km.common.model.IEntity;

/**
 * 附件历史版本（表 KMS_FILE_HISTORY）。
 */
public class AttachmentHistory implements IEntity {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = 8841204557368301726L;

    private String id;

    /** 操作人ID */
    private String userId;

    /** 操作人 */
    private String userName;

    /** 创建时间 */
    private Date createTime;

    /** 标题（附件名称） */
    private String title;

    /** 源附件ID（版本1即原附件的ID） */
    private String sourceId;

    /** 文件大小（字节数的字符串） */
    private String size;

    /** 附件相对路径 */
    private String path;

    /** 是否临时版本（签出未签入） */
    private boolean tmp;

    /** 版本号（列 VERSION_NO） */
    private int version;

    /** 文件MD5 */
    private String md5;

    /**
     * version starts at 0 and tmp at false until set.
     */
    public AttachmentHistory() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the stored Date itself, so mutating it changes this object.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSize() {
        return size;
    }

    /**
     * Size is kept as text; callers must parse it to compare or add sizes, and nothing here checks
     * that it is numeric.
     */
    public void setSize(String size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isTmp() {
        return tmp;
    }

    public void setTmp(boolean tmp) {
        this.tmp = tmp;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Accepts any int; nothing here enforces positive numbers or uniqueness per source.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * Stored as given; nothing here computes or verifies the hash against the file.
     */
    public void setMd5(String md5) {
        this.md5 = md5;
    }

}
