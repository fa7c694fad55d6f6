/*
 * Keeps the Spring context in a static field so classes outside Spring can fetch beans by type.
 * The context must be stored before the first lookup.
 */
package com.almevio.km.common.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring 上下文持有者; 启动时由 ContextHolderInitializer 在创建 Bean 之前填入
 */
public class SpringApplicationContextUtil implements ApplicationContextAware {

    /**
     * Shared by every instance; the last setApplicationContext call wins.
     */
    private static ApplicationContext applicationContext;

    public SpringApplicationContextUtil() {
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringApplicationContextUtil.applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        // If no context has been stored yet, this throws a NullPointerException.
        return applicationContext.getBean(type);
    }
}
