/*
 * Bean for one flow record of a knowledge map. It records which map, who acted and when, the
 * stage, a remark and an action code, and Jackson can build it while skipping unknown JSON fields.
 */
package com.almevio.km.kmap.map.model;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 知识地图流转记录（以 JSON 保存在 KMS_MAP.FLOW_HISTORYS）。
 * <p>
 * actionType：1 提交，-1 回退；status：当时的环节状态，或 "redo"。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KnowledgeMapFlowHistory implements Serializable {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = -6623014586913302746L;

    /** 知识地图ID */
    private String knowledgeMapId;

    /** 处理人ID */
    private String auditorId;

    /** 处理人 */
    private String auditor;

    /** 处理时间 */
    private Date createDate;

    /** 环节状态 */
    private String status;

    /** 处理意见 */
    private String remark;

    /** 动作类型 */
    private int actionType;

    /**
     * actionType stays 0 until set, and 0 matches neither listed action code.
     */
    public KnowledgeMapFlowHistory() {
    }

    public String getKnowledgeMapId() {
        return knowledgeMapId;
    }

    public void setKnowledgeMapId(String knowledgeMapId) {
        this.knowledgeMapId = knowledgeMapId;
    }

    public String getAuditorId() {
        return auditorId;
    }

    public void setAuditorId(String auditorId) {
        this.auditorId = auditorId;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Stores the caller's Date reference, so later changes to that Date show here.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * Accepts any int; nothing here restricts it to the two listed codes.
     */
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

}
