/*
 * Bean for one comment on a stage. Stage stores a list of these as JSON text, and the no-argument
 * constructor with the setters lets that list be rebuilt property by property. The annotation
 * makes Jackson skip JSON keys that have no matching property instead of failing, so extra keys in
 * stored comments do not break parsing.
 */
package com.almevio.km.tkm.stage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * 阶段评论，以 JSON 数组存放在阶段的 COMMENTS 字段中。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment implements Serializable {

    private static final long serialVersionUID = 3362471098575904127L;

    /**
     * Tells comments apart within one stage's list; nothing in this class fills it in.
     */
    private String id;

    /** 评论内容 */
    private String content;

    /** 评论人ID */
    private String creatorId;

    /** 评论人 */
    private String creator;

    /** 评论时间 */
    private Date createDate;

    /**
     * Jackson needs this empty constructor to create instances before calling the setters.
     */
    public Comment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

}
