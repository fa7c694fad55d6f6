/*
 * Entity bean for one share record: the shared file, the sharer, and the receiver by id and name,
 * with getters and setters only.
 */
package com.almevio.km.core.file.model;

import com.almevio.km.common.model.IEntity;

/**
 * 个人分享记录（表 KMS_SHARE_RECORD）
 */
public class ShareRecord implements IEntity {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = -2385920741375082716L;

    // 主键 ID
    private String id;
    // 被分享的文件ID FILE_ID
    private String fileId;
    // 分享人ID SHARE_AUTHOR_ID
    private String authorId;
    // 接收人ID SHARE_RECEIVE_ID
    private String receiveId;
    // 接收人名称 SHARE_RECEIVE_NAME
    private String receiveName;

    /**
     * All fields stay null until set.
     */
    public ShareRecord() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    public String getReceiveName() {
        return receiveName;
    }

    /**
     * Stored alongside receiveId; nothing here checks that the name belongs to that id.
     */
    public void setReceiveName(String receiveName) {
        this.receiveName = receiveName;
    }

}
