/*
 * Carries one resource-and-operation pair returned by a privilege query; it is serializable but
 * has no ID.
 */
package com.almevio.km.permission.privilege.model;

import java.io.Serializable;

/**
 * 权限信息：某个资源上授予的一个操作（权限查询结果的一行，不是实体）。
 */
public class PrivilegeInfo implements Serializable {

    private static final long serialVersionUID = -3705167212404385517L;

    /** 资源ID */
    private String resourceId;

    /** 操作编码：1 下载，2 预览，3 编辑，4 分享，8 收藏 */
    private String code;

    public PrivilegeInfo() {
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The code is a string such as "2"; Operation.code holds the same values as an int.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
