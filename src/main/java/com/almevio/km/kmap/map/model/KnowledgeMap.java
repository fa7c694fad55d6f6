/*
 * Entity bean for a knowledge map with its HTML content, workflow status, current approvers and
 * two embedded lists, flow records and approver records. Both lists start empty, and their setters
 * turn null into a new empty list, so the list getters never return null. Everything else is a
 * plain getter and setter with no checks.
 */
package com.almevio.km.kmap.map.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.almevio.km.common.model.IEntity;

/**
 * 知识地图（表 KMS_MAP）。
 * <p>
 * 流程状态 status：initiate → standard → edit → review → pass → release。
 */
public class KnowledgeMap implements IEntity {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = 7394411821736059512L;

    private String id;

    /** 标题 */
    private String title;

    /** 文档编号（yyyyMMdd + 3 位流水号） */
    private String serialNumber;

    /** 内容（HTML） */
    private String content;

    /** 创建人 */
    private String creator;

    /** 创建人ID */
    private String creatorId;

    /** 创建时间 */
    private Date createDate;

    /** 最后修改时间 */
    private Date lastModifyDate;

    /** 所属知识领域ID（列 REALM_ID；前端使用此拼写） */
    private String knowledgeReamlId;

    /** 流程状态 */
    private String status;

    /** 当前审批人（逗号分隔的名称） */
    private String approvers;

    /** 当前审批人ID（逗号分隔） */
    private String approverIds;

    /** 最后操作（create|save|submit|rollback|select realmAdmin|select user） */
    private String lastOperation;

    /** 打开方式 edit|read（不保存） */
    private String mode;

    /** 流转记录 */
    private List<KnowledgeMapFlowHistory> flowHistorys = new ArrayList<KnowledgeMapFlowHistory>();

    /** 审批人记录 */
    private List<ApproverHistory> approverHistorys = new ArrayList<ApproverHistory>();

    /**
     * The field initializers already give both lists as empty ArrayLists.
     */
    public KnowledgeMap() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getKnowledgeReamlId() {
        return knowledgeReamlId;
    }

    /**
     * The accessor names fix the bean property name, so renaming them changes the property name
     * seen by serializers and clients.
     */
    public void setKnowledgeReamlId(String knowledgeReamlId) {
        this.knowledgeReamlId = knowledgeReamlId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stores any string; nothing here checks that the new status follows the previous one in the
     * workflow order.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getApprovers() {
        return approvers;
    }

    /**
     * Names and ids are two separate comma-separated strings; nothing here keeps their counts or
     * order aligned.
     */
    public void setApprovers(String approvers) {
        this.approvers = approvers;
    }

    public String getApproverIds() {
        return approverIds;
    }

    public void setApproverIds(String approverIds) {
        this.approverIds = approverIds;
    }

    public String getLastOperation() {
        return lastOperation;
    }

    public void setLastOperation(String lastOperation) {
        this.lastOperation = lastOperation;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Returns the live list, so adding to it changes this map's records directly.
     */
    public List<KnowledgeMapFlowHistory> getFlowHistorys() {
        return flowHistorys;
    }

    /**
     * Null becomes a fresh empty list; a non-null list is kept by reference, so later changes made
     * through the caller's list show here.
     */
    public void setFlowHistorys(List<KnowledgeMapFlowHistory> flowHistorys) {
        this.flowHistorys = flowHistorys != null ? flowHistorys : new ArrayList<KnowledgeMapFlowHistory>();
    }

    public List<ApproverHistory> getApproverHistorys() {
        return approverHistorys;
    }

    /**
     * Same null handling and reference sharing as setFlowHistorys.
     */
    public void setApproverHistorys(List<ApproverHistory> approverHistorys) {
        this.approverHistorys = approverHistorys != null ? approverHistorys : new ArrayList<ApproverHistory>();
    }

}
