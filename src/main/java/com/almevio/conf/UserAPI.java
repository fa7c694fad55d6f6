package com.almevio.conf;

/**
 * 用户相关API feign接口，直接调用应用API
 */
public interface UserAPI {
}
