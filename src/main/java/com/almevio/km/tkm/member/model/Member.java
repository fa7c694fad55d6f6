/*
 * Bean for one team member row, linking a user to a team under a display name and a member type.
 * It has getters and setters only, with the id reached through IEntity.
 */
package com.almevio.km.tkm.member.model;

import com.almevio.km.common.model.IEntity;

/**
 * 团队成员（表 KMS_MEMBER）。
 * <p>
 * 类型：1 团队管理员，其他为普通成员。
 */
public class Member implements IEntity {

    private static final long serialVersionUID = -4016383340561957032L;

    private String id;

    /** 成员名称 */
    private String name;

    /** 类型：1 团队管理员，其他 普通成员 */
    private int type;

    /** 团队ID */
    private String teamId;

    /** 用户ID */
    private String userId;

    public Member() {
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

    /**
     * A new instance reads 0, which, like any value other than 1, counts as an ordinary member
     * rather than an administrator.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
