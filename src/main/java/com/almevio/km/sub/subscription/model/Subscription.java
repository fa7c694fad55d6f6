/*
 * Plain bean for one row of the subscription table, recording which user follows which content
 * under which name and type, and when. It holds no logic of its own; the id is reached through the
 * IEntity overrides.
 */
package com.almevio.km.sub.subscription.model;

import java.util.Date;

import com.almevio.km.common.model.IEntity;

/**
 * 用户关注（表 KMS_SUBSCRIPTION）。
 * <p>
 * 关注内容类型：1 团队，2 知识领域，3 知识地图。
 */
public class Subscription implements IEntity {

    private static final long serialVersionUID = 2950871320477180163L;

    private String id;

    /** 关注人ID */
    private String userId;

    /** 关注内容ID */
    private String contentId;

    /** 关注内容名称 */
    private String contentName;

    /** 关注内容类型 */
    private int contentType;

    /** 关注时间 */
    private Date createDate;

    public Subscription() {
    }

    /**
     * The id is read and written only through these IEntity overrides; nothing in this class
     * generates it.
     */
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

    /**
     * A new instance reads 0 here, which is none of the listed types 1, 2 or 3 until a setter or
     * loader fills it in.
     */
    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

}
