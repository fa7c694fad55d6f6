/*
 * Holds one grant of operations on a file or folder to a set of users or departments, as a plain
 * bean read and written through getters and setters. The target is kept twice: targetId as an
 * array of IDs and targetName as one comma-separated string, and nothing here keeps the two in
 * step. Scope, resource type and time limit are coded values whose allowed codes are the constants
 * below. Scope and resource type are ints while the time limit type is a string, so compare it
 * with equals against TIME_LIMIT_TYPE_PERMANENCE or TIME_LIMIT_TYPE_TEMPORARY.
 */
package com.almevio.km.permission.authorization.model;

import com.almevio.km.common.model.IEntity;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * 授权（表 KMS_AUTHORIZATION）。
 * <p>
 * 把资源（文件或文件夹）的操作权限授予用户或部门；每条授权对应一条权限（KMS_PRIVILEGE）
 * 及其用户/部门、资源、操作集合。
 */
public class Authorization implements IEntity {

    private static final long serialVersionUID = 2894360617719583207L;

    /** 资源类型：文件 */
    public static final int RESOURCE_TYPE_FILE = 1;

    /** 资源类型：文件夹 */
    public static final int RESOURCE_TYPE_FOLDER = 2;

    /** 授权范围：用户 */
    public static final int SCOPE_USER = 1;

    /** 授权范围：部门 */
    public static final int SCOPE_DEPT = 2;

    /** 时效：永久 */
    public static final String TIME_LIMIT_TYPE_PERMANENCE = "1";

    /** 时效：临时（起止日期之内） */
    public static final String TIME_LIMIT_TYPE_TEMPORARY = "2";

    private String id;

    /** 授权对象名称（用户名或部门名，逗号分隔） */
    private String targetName;

    /** 创建人 */
    private String creator;

    /** 创建人ID */
    private String creatorId;

    /** 资源ID */
    private String resourceId;

    /** 授权对象ID（用户ID或部门ID） */
    private String[] targetId;

    /** 操作编码：1 下载，2 预览，3 编辑，4 分享，8 收藏 */
    private String[] operations;

    /** 描述 */
    private String description;

    /** 授权范围：1 用户，2 部门 */
    private int scope;

    /** 资源类型：1 文件，2 文件夹 */
    private int resourceType;

    /** 时效类型：1 永久，2 临时 */
    private String timeLimitType;

    /** 开始日期（临时授权） */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date startDate;

    /** 结束日期（临时授权） */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date endDate;

    /** 创建时间 */
    private Date createDate;

    public Authorization() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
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

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes its elements changes
     * this grant.
     */
    public String[] getTargetId() {
        return targetId;
    }

    /**
     * Keeps the caller's array by reference; a null array is stored as is.
     */
    public void setTargetId(String[] targetId) {
        this.targetId = targetId;
    }

    public String[] getOperations() {
        return operations;
    }

    /**
     * Operation codes are strings here, such as "1" or "8", while Operation keeps the same codes
     * as an int.
     */
    public void setOperations(String[] operations) {
        this.operations = operations;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Holds 0 until set, which matches neither SCOPE_USER nor SCOPE_DEPT.
     */
    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public String getTimeLimitType() {
        return timeLimitType;
    }

    public void setTimeLimitType(String timeLimitType) {
        this.timeLimitType = timeLimitType;
    }

    /**
     * With the yyyy-MM-dd JSON format only the day travels through JSON, so any time of day in the
     * start or end date is lost when the bean is serialized.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

}
