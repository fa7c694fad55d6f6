/*
 * Records one privilege row derived from a grant: its ID, the grant it comes from through authId,
 * and the validity window. The users, departments, resources and operations live in separate set
 * tables, not in this bean.
 */
package com.almevio.km.permission.privilege.model;

import com.almevio.km.common.model.IEntity;

import java.util.Date;

/**
 * 权限（表 KMS_PRIVILEGE）。
 * <p>
 * 由一条授权（AUTH_ID）生成；起止时间都为空时永久有效，否则在起止时间之内有效。
 * 用户、部门、资源、操作分别存放在 KMS_PRIVILEGE_*_SET 中。
 */
public class Privilege implements IEntity {

    private static final long serialVersionUID = 7125080834471946622L;

    private String id;

    /** 授权ID（Authorization.id） */
    private String authId;

    /** 生效开始时间 */
    private Date startDate;

    /** 生效结束时间 */
    private Date endDate;

    public Privilege() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    /**
     * Returns the stored Date itself, so changing it through the result changes this privilege's
     * window.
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

}
