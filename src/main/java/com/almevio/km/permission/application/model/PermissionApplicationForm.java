/*
 * Entity bean for a permission request. It holds the applicant, the target resource and its owner,
 * three right flags (download, preview, edit), approvers, reasons, time and a status code, with
 * getters and setters and no logic.
 */
package com.almevio.km.permission.application.model;

import com.almevio.km.common.model.IEntity;

import java.util.Date;

/**
 * 权限申请单（表 KMS_PERMISSION_APP_FORM）。
 * <p>
 * 用户向资源（文件或文件夹）所属网盘的管理者申请下载、预览、编辑权限；
 * 状态：0 待审批，1 已同意，其他为已驳回。
 */
public class PermissionApplicationForm implements IEntity {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = -6371207215684452297L;

    private String id;

    /** 申请人ID */
    private String userId;

    /** 申请人 */
    private String userName;

    /** 资源ID（申请的是分享副本时为原文件ID） */
    private String resourceId;

    /** 资源名称 */
    private String resourceName;

    /** 资源类型：0 部门网盘，1 团队网盘 */
    private int resourceType;

    /** 文件对象类型：0 文件，1 文件夹 */
    private int fileObjectType;

    /** 资源所有者ID（网盘的 ownerId：部门ID 或 团队ID） */
    private String resourceOwnerId;

    /** 申请下载 */
    private boolean download;

    /** 申请预览 */
    private boolean preview;

    /** 申请编辑 */
    private boolean edit;

    /** 审批人（名称） */
    private String approvers;

    /** 审批人ID */
    private String approverIds;

    /** 申请理由 */
    private String reason;

    /** 驳回理由 */
    private String rejectReason;

    /** 申请时间 */
    private Date createDate;

    /** 状态：0 待审批，1 已同意，其他 已驳回 */
    private int status;

    /**
     * A new form has status 0, which is pending, and all three right flags false, so it requests
     * nothing until set.
     */
    public PermissionApplicationForm() {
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

    public int getResourceType() {
        return resourceType;
    }

    /**
     * Stores any int; only 0 and 1 are described for this field.
     */
    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public int getFileObjectType() {
        return fileObjectType;
    }

    /**
     * Stores any int; only 0 (file) and 1 (folder) are described.
     */
    public void setFileObjectType(int fileObjectType) {
        this.fileObjectType = fileObjectType;
    }

    public String getResourceOwnerId() {
        return resourceOwnerId;
    }

    public void setResourceOwnerId(String resourceOwnerId) {
        this.resourceOwnerId = resourceOwnerId;
    }

    public boolean isDownload() {
        return download;
    }

    /**
     * The three flags are independent; nothing here requires at least one of them to be set.
     */
    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public String getApprovers() {
        return approvers;
    }

    /**
     * Names and ids are parallel strings; nothing here keeps them in step.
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

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    /**
     * Stored apart from status, so it can be set or cleared whatever the status is.
     */
    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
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

    public int getStatus() {
        return status;
    }

    /**
     * Any value other than 0 or 1, for example 2 or -1, counts as rejected under the status rule.
     */
    public void setStatus(int status) {
        this.status = status;
    }

}
