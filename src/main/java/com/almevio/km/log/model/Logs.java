/*
 * Entity bean for one operation log entry. It records who acted and in which department, which
 * resource by id and name, numeric operation, resource-type and region codes, and the time, with
 * getters and setters only.
 */
package com.almevio.km.log.model;

import com.almevio.km.common.model.IEntity;
import java.util.Date;

/**
 * 操作日志 (KMS_LOGS)
 */
public class Logs implements IEntity {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String deptName;
    private String resourceId;
    private String creator;
    private String creatorId;
    private String deptId;
    private String resourceName;
    /**
     * The three int codes default to 0 when unset; no meaning for their values is defined in this
     * class.
     */
    private int operationType;
    private int resourceType;
    private int region;
    private Date createDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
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

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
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
}
