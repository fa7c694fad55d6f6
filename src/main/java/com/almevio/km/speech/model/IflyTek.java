/*
 * Stores one transcription task of the speech service, keyed by the task ID the service returns.
 * It also holds the uploaded file's name, size, uploader and upload time, and the transcript text
 * once it is fetched.
 */
package com.almevio.km.speech.model;

import com.almevio.km.common.model.IEntity;

import java.util.Date;

/**
 * 科大讯飞语音转写任务（表 KMS_IFLYTEK_TASK）。
 * <p>
 * ID 为讯飞的转写任务ID；TEXT 缓存转写完成后的文字。
 */
public class IflyTek implements IEntity {

    private static final long serialVersionUID = 4418092766384230841L;

    /** 讯飞转写任务ID */
    private String id;

    /** 上传的音频文件名 */
    private String fileName;

    /** 创建（最近一次上传）时间 */
    private Date createDate;

    /** 转写结果文字 */
    private String text;

    /** 音频文件大小（字节） */
    private long fileLength;

    /** 上传用户ID */
    private String userId;

    public IflyTek() {
    }

    /**
     * The ID is the remote task ID, such as the value IflytekUtil.getTaskId returns, not a locally
     * generated key.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * A primitive long, so an unset size reads as 0 rather than null.
     */
    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
