/*
 * Department bean filled from JSON, with an optional list of child departments that forms a tree.
 * Unknown JSON properties are skipped, so extra fields from the source do not fail
 * deserialization.
 */
package com.almevio.km.department.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.io.Serializable;
import java.util.List;

/**
 * 部门 (obpm-runtime 部门接口及部门树)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Department implements Serializable {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String code;
    private int level;
    private String parentId;
    /**
     * The leaf flag and the children list are independent; nothing here keeps them consistent.
     */
    private boolean leaf;
    /**
     * Null unless set; a leaf may carry null or an empty list.
     */
    private List<Department> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<Department> getChildren() {
        return children;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here.
     */
    public void setChildren(List<Department> children) {
        this.children = children;
    }
}
