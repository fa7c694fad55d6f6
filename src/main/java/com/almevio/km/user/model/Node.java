/*
 * Base bean for entries of a picker tree, holding an id, a name and a numeric type; Department and
 * UserNode extend it with fields of their own.
 */
package com.almevio.km.user.model;

/**
 * 选择框树节点
 */
public class Node {

    private String id;
    private String name;
    private int type;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
