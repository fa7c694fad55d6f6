/*
 * Bean for one stage of a team, pointing at the folder that holds the stage's files and keeping
 * its comments as one JSON string. Its only logic is getCommentList, which parses that string into
 * a fresh, editable list of Comment. Edits to that list reach the stored text only when a caller
 * passes new JSON to setComments.
 */
package com.almevio.km.tkm.stage.model;

import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.utils.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 团队阶段（表 KMS_STAGE）。
 * <p>
 * 每个阶段对应团队网盘根目录下的一个文件夹；评论以 JSON 数组存放在 COMMENTS 字段中。
 */
public class Stage implements IEntity {

    private static final long serialVersionUID = -8190823167304519426L;

    private String id;

    /** 名称 */
    private String name;

    /** 团队ID */
    private String teamId;

    /** 阶段文件夹ID */
    private String folderId;

    /** 评论（Comment 的 JSON 数组） */
    private String comments;

    /** 排序号 */
    private int orderNo;

    /** 创建时间 */
    private Date createDate;

    public Stage() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * 评论列表（由 comments 解析），可增删；没有评论时为空列表
     *
     * @return 评论列表
     * @throws IOException comments 不是合法的评论 JSON 时
     */
    public List<Comment> getCommentList() throws IOException {
        // isBlank is also true for null and whitespace-only text, so a new stage skips the parser
        // and gets an empty list.
        if (StringUtils.isBlank(comments)) {
            return new ArrayList<Comment>();
        }
        // The anonymous TypeReference subclass keeps the element type Comment at run time, so the
        // array is read as Comment objects rather than as maps.
        List<Comment> list = JsonUtil.json2List(comments, new TypeReference<List<Comment>>() {
        });
        // Both branches hand back a new ArrayList. Adding or removing items never touches the
        // comments string, and a null from the parser still gives an editable empty list.
        return list == null ? new ArrayList<Comment>() : new ArrayList<Comment>(list);
    }

}
