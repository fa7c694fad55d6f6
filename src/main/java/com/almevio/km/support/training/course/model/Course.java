/*
 * Carries one course from the training system's list: its id, name, lecturer, study hours and
 * introduction page address. Unlike the table-backed models it neither implements IEntity nor is
 * Serializable.
 */
package com.almevio.km.support.training.course.model;

/**
 * 培训课程 (培训系统课程列表中的一项)
 */
public class Course {

    /** 课程 id */
    private String id;

    /** 课程名称 */
    private String name;

    /** 讲师 */
    private String lector;

    /** 学时 */
    private int hour;

    /** 课程介绍页地址 */
    private String url;

    public Course() {
    }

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

    public String getLector() {
        return lector;
    }

    public void setLector(String lector) {
        this.lector = lector;
    }

    /**
     * Study hours are whole numbers; an unset course reads 0.
     */
    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
