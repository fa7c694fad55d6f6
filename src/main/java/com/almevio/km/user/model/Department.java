/*
 * Department entry of a picker tree: a Node extended with a department code and a level.
 */
package com.almevio.km.user.model;

/**
 * 选择框中的部门节点
 */
public class Department extends Node {

    private String code;
    private int level;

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
}
