/*
 * Bean for one approver entry of a knowledge map, holding the name, the id and the stage. Jackson
 * can build it and skips unknown JSON properties.
 */
package com.almevio.km.kmap.map.model;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 知识地图审批人记录（以 JSON 保存在 KMS_MAP.APPROVER_HISTORYS）。
 * <p>
 * status：该审批人所属环节（initiate|standard）。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApproverHistory implements Serializable {

    /**
     * Fixed so serialized instances stay compatible across rebuilds.
     */
    private static final long serialVersionUID = 4710958834260128597L;

    /** 审批人 */
    private String approver;

    /** 审批人ID */
    private String approverId;

    /** 环节状态 */
    private String status;

    /**
     * The public no-argument constructor together with the setters lets Jackson create instances.
     */
    public ApproverHistory() {
    }

    public String getApprover() {
        return approver;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public String getApproverId() {
        return approverId;
    }

    public void setApproverId(String approverId) {
        this.approverId = approverId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Free text; nothing here restricts it to the two stage names.
     */
    public void setStatus(String status) {
        this.status = status;
    }

}
