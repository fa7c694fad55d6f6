/*
 * User entry of a picker tree: a Node extended with contact details, avatar, domain, login number
 * and the user's department. It has getters and setters only; nothing here checks or formats the
 * values.
 */
package com.almevio.km.user.model;

/**
 * 选择框中的用户节点
 */
public class UserNode extends Node {

    private String mobile;
    /**
     * A second mobile number kept apart from mobile; the two are set independently.
     */
    private String mobile2;
    private String email;
    private String avatar;
    private String domainId;
    private String loginNo;
    /**
     * The department name and its id are set separately, and nothing keeps dept in step with
     * deptId.
     */
    private String dept;
    private String deptId;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getLoginNo() {
        return loginNo;
    }

    public void setLoginNo(String loginNo) {
        this.loginNo = loginNo;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }
}
