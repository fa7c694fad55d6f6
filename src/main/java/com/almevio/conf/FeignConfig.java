/*
 * Feign interceptor that adds a Cookie holding the calling thread's admin and access tokens, plus
 * a feignApi marker header, to each outgoing Feign request.
 */
package com.almevio.conf;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.stereotype.Component;

@Component
public class FeignConfig implements RequestInterceptor {
    // 令牌按请求线程保存, 一个请求不会带上另一个请求的令牌
    public static final ThreadLocal<String> ADMIN_TOKEN = new ThreadLocal<>();
    public static final ThreadLocal<String> ACCESS_TOKEN = new ThreadLocal<>();

    public static String DESIGNER_TOKEN;

    @Override
    public void apply(RequestTemplate requestTemplate) {
        // If a token was never set on this thread, get() returns null and the cookie carries the
        // text "null".
        requestTemplate.header("Cookie", new String[]{"adminToken=" + ADMIN_TOKEN.get() + "; accessToken=" + ACCESS_TOKEN.get()});
        requestTemplate.header("feignApi", new String[]{"true"});
    }
}
