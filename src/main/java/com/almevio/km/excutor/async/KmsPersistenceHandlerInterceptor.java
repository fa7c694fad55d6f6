/*
 * Spring MVC interceptor that lets every request through unchanged. preHandle returns true, and
 * the other callbacks keep HandlerInterceptor's default behaviour.
 */
package com.almevio.km.excutor.async;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 持久化拦截器: 数据访问使用 JdbcTemplate, 请求线程上没有需要清理的持久化状态
 */
public class KmsPersistenceHandlerInterceptor implements HandlerInterceptor {

    public KmsPersistenceHandlerInterceptor() {
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Returning false here would stop the handler from running for that request.
        return true;
    }
}
