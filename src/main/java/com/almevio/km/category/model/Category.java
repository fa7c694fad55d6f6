/*
 * Holds one tag row with an id, a name, a parent tag id and a domain id. There is no logic here,
 * only values for the data layer to fill and read.
 */
package com.almevio.km.category.model;

import com.almevio.km.common.model.IEntity;

/**
 * 标签（表 KMS_CATEGORY，列顺序 ID, NAME, PARENTID, DOMAINID）。
 */
public class Category implements IEntity {

    /**
     * The serial form stays compatible across builds only while this value is left unchanged.
     */
    private static final long serialVersionUID = -4203711598321478530L;

    private String id;

    /** 标签名称 */
    private String name;

    /** 上级标签ID */
    private String parentId;

    /** 所属域ID */
    private String domainId;

    public Category() {
    }

    @Override
    public String getId() {
        // Comes from IEntity; the id is a string, not a number.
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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

}
