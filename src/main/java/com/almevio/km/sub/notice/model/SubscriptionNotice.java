/*
 * Holds one subscription notice for a user: the resource it concerns, the followed content that
 * caused it (team, knowledge area or knowledge map, by contentType), when it was created and
 * whether it has been read. It is a plain bean with getters and setters, and its id is exposed
 * through IEntity.
 */
package com.almevio.km.sub.notice.model;

import java.util.Date;

import com.almevio.km.common.model.IEntity;

/**
 * 关注消息（表 KMS_SUBSCRIPTION_NOTICE）。
 * <p>
 * 关注内容类型：1 团队，2 知识领域，3 知识地图。
 */
public class SubscriptionNotice implements IEntity {

    /**
     * Fixed so serialized notices stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = -7311566052983417620L;

    /**
     * Key of the notice, read and written through the IEntity overrides.
     */
    private String id;

    /** 接收消息的用户ID */
    private String userId;

    /** 资源ID（文件或知识地图ID） */
    private String resourceId;

    /** 资源名称 */
    private String resourceName;

    /** 关注内容类型 */
    private int contentType;

    /** 关注内容ID */
    private String contentId;

    /** 关注内容名称 */
    private String contentName;

    /** 创建时间 */
    private Date createDate;

    /** 是否已读（列 IS_READ） */
    private boolean read;

    /**
     * Leaves every field at its default: null strings and date, contentType 0 (none of the three
     * listed types) and read false.
     */
    public SubscriptionNotice() {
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

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Uses the boolean is-prefix, so bean tools see a property named read.
     */
    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

}
