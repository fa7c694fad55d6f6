/*
 * Hands the Spring context to a static holder before any bean exists, so static code can look up
 * beans during startup.
 */
package com.almevio.conf;

import com.almevio.km.common.utils.SpringApplicationContextUtil;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 在创建 Bean 之前把上下文交给 SpringApplicationContextUtil (AbstractJdbcBaseDAO 的静态块要用)
 */
public class ContextHolderInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        // A fresh instance is enough, because the setter writes a static field that every caller
        // shares.
        new SpringApplicationContextUtil().setApplicationContext(context);
    }
}
