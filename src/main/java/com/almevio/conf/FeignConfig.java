package com.almevio.conf;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.stereotype.Component;

@Component
public class FeignConfig implements RequestInterceptor {
    public static String ADMIN_TOKEN;
    public static String ACCESS_TOKEN;

    public static String DESIGNER_TOKEN;

    @Override
    public void apply(RequestTemplate requestTemplate) {
        requestTemplate.header("Cookie", new String[]{"adminToken=" + ADMIN_TOKEN + "; accessToken=" + ACCESS_TOKEN});
        requestTemplate.header("feignApi", new String[]{"true"});
    }
}
