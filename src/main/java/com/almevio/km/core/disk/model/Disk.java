/*
 * Plain entity bean for a disk. It holds the IEntity id, a name, a numeric type, the owner and
 * domain ids and a sort number in fields, with no logic beyond getters and setters.
 */
package com.almevio.km.core.disk.model;

import com.almevio.km.common.model.IEntity;

/**
 * 网盘（表 KMS_DISK）。
 * <p>
 * 类型：1 部门网盘，2 团队网盘，4 知识地图网盘，8 个人网盘，9 自定义网盘（newDisk）。
 */
public class Disk implements IEntity {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = 3520744962861409874L;

    private String id;

    /** 名称 */
    private String name;

    /** 类型 */
    private int type;

    /** 所有者ID（部门ID、团队ID、用户ID等） */
    private String ownerId;

    /** 所属域ID */
    private String domainId;

    /** 排序号 */
    private int orderNo;

    /**
     * Leaves type and orderNo at 0, and 0 is not one of the listed disk types.
     */
    public Disk() {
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

    public int getType() {
        return type;
    }

    /**
     * Stores any int; nothing here checks it against the listed type codes.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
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

}
