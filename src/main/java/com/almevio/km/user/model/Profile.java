/*
 * Summary of the logged-in user: the user's id plus the id and name of the user's domain. The
 * annotation lets Jackson skip every other key in the reply instead of failing, so only these
 * three properties are read.
 */
package com.almevio.km.user.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 当前登录用户的概要 (obpm-runtime myprofile)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile {

    private String id;
    private String domainId;
    private String domainName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
