/*
 * Domain record read from JSON: its id and a list of system module settings, each pairing an app
 * id with an on/off switch. Both classes skip unknown JSON keys and are Serializable.
 */
package com.almevio.login.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 平台 (obpm-runtime) 域
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Domain implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Starts as an empty list, so a reply without this key still yields a non-null list. The
     * setter replaces the list object itself and can store null.
     */
    private List<SystemModuleConfig> systemModuleConfigJson = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<SystemModuleConfig> getSystemModuleConfigJson() {
        return systemModuleConfigJson;
    }

    public void setSystemModuleConfigJson(List<SystemModuleConfig> systemModuleConfigJson) {
        this.systemModuleConfigJson = systemModuleConfigJson;
    }

    /**
     * 域的系统模块配置
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SystemModuleConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        private String appId;
        /**
         * A module whose JSON lacks this key reads as false, that is, disabled.
         */
        private boolean enable;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        /**
         * Jackson maps the boolean getter isEnable and the setter setEnable to the property
         * enable.
         */
        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }
}
