package com.almevio.conf;

/**
 * 角色相关API feign接口，直接调用应用API
 */
public interface RoleAPI {
}
