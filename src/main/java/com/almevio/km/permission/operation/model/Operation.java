/*
 * Describes one operation that a grant can allow, identified by an integer code and a description.
 */
package com.almevio.km.permission.operation.model;

import com.almevio.km.common.model.IEntity;

/**
 * 操作（表 KMS_OPERATION）。
 * <p>
 * 编码：1 下载，2 预览，3 编辑，4 分享，8 收藏。
 */
public class Operation implements IEntity {

    private static final long serialVersionUID = -1547963050734581126L;

    private String id;

    /** 操作编码 */
    private int code;

    /** 描述 */
    private String description;

    public Operation() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * The code is an int here; Authorization.operations and PrivilegeInfo.code carry the same
     * codes as strings, so convert before comparing.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
