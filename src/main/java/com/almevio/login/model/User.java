/*
 * User account read from JSON, holding identity and login data, the default department and domain,
 * a status code, contact details with a visibility flag for each of them, and the user's roles. It
 * has getters and setters only. Unknown JSON keys are skipped. Because the class is Serializable,
 * Java serialization of a user succeeds only if each Role in the list is serializable as well.
 */
package com.almevio.login.model;

import cn.myapps.common.model.role.Role;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 平台 (obpm-runtime) 用户
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String nameLetter;
    private String loginno;
    private String calendarType;
    private String avatar;
    private String avatarUri;
    private String defaultDepartment;
    /**
     * The all-lower-case names domainid and loginno carry into the getters, so Jackson reads and
     * writes the properties domainid and loginno, not domainId as Profile and UserNode use.
     */
    private String domainid;
    /**
     * A reply without a status leaves 0 here.
     */
    private int status;
    private String email;
    private String favoriteContacts;
    private String telephone;
    private String telephone2;
    /**
     * The three visibility flags pair with contact fields by name: telephonePublic with telephone,
     * telephonePublic2 with telephone2, and emailPublic with email. A flag missing from the JSON
     * reads false.
     */
    private boolean telephonePublic;
    private boolean telephonePublic2;
    private boolean emailPublic;
    /**
     * Defaults to public when neither the JSON nor a setter supplies a value. An explicit JSON
     * null still reaches the setter and replaces the default with null.
     */
    private String permissionType = "public";
    /**
     * Empty by default, so a user read without roles yields an empty list, not null. getRoles
     * returns this same list object, so changes made through it alter this user.
     */
    private List<Role> roles = new ArrayList<>();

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

    public String getNameLetter() {
        return nameLetter;
    }

    public void setNameLetter(String nameLetter) {
        this.nameLetter = nameLetter;
    }

    public String getLoginno() {
        return loginno;
    }

    public void setLoginno(String loginno) {
        this.loginno = loginno;
    }

    public String getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(String calendarType) {
        this.calendarType = calendarType;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    public String getDefaultDepartment() {
        return defaultDepartment;
    }

    public void setDefaultDepartment(String defaultDepartment) {
        this.defaultDepartment = defaultDepartment;
    }

    public String getDomainid() {
        return domainid;
    }

    public void setDomainid(String domainid) {
        this.domainid = domainid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFavoriteContacts() {
        return favoriteContacts;
    }

    public void setFavoriteContacts(String favoriteContacts) {
        this.favoriteContacts = favoriteContacts;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTelephone2() {
        return telephone2;
    }

    public void setTelephone2(String telephone2) {
        this.telephone2 = telephone2;
    }

    public boolean isTelephonePublic() {
        return telephonePublic;
    }

    public void setTelephonePublic(boolean telephonePublic) {
        this.telephonePublic = telephonePublic;
    }

    public boolean isTelephonePublic2() {
        return telephonePublic2;
    }

    public void setTelephonePublic2(boolean telephonePublic2) {
        this.telephonePublic2 = telephonePublic2;
    }

    public boolean isEmailPublic() {
        return emailPublic;
    }

    public void setEmailPublic(boolean emailPublic) {
        this.emailPublic = emailPublic;
    }

    public String getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }

    /**
     * The caller receives the stored list, not a copy.
     */
    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }
}
