/*
 * Entity bean for a knowledge realm with name, sort number and domain id, through plain getters
 * and setters.
 */
package com.almevio.km.kmap.realm.model;

import com.almevio.km.common.model.IEntity;

/**
 * 知识领域（表 KMS_REALM）。
 */
public class KnowledgeRealm implements IEntity {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = -1543289007618236445L;

    private String id;

    /** 名称 */
    private String name;

    /** 排序号 */
    private int orderNo;

    /** 所属域ID */
    private String domainId;

    public KnowledgeRealm() {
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

    public int getOrderNo() {
        return orderNo;
    }

    /**
     * Plain int, so an unset sort number reads as 0.
     */
    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

}
