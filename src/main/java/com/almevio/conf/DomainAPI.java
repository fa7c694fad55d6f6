package com.almevio.conf;

/**
 * 域相关API feign接口，直接调用应用API
 */
public interface DomainAPI {
}
