/*
 * Entry point for the knowledge management service. It starts Spring Boot with Feign clients
 * enabled and registers a context holder ahead of startup. It also defines the multipart resolver,
 * whose size limits come from kms.multipart settings.
 */
package com.almevio;

import com.almevio.conf.ContextHolderInitializer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * 知识管理服务启动类
 */
@SpringBootApplication
@EnableFeignClients
public class KmsApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(KmsApplication.class);
        // The initializer must be added before run so it fires before the context is refreshed,
        // which is before any bean is created.
        application.addInitializers(new ContextHolderInitializer());
        application.run(args);
    }

    /**
     * 文件上传解析 (DepartmentController 使用 CommonsMultipartFile)
     */
    @Bean(name = "multipartResolver")
    public CommonsMultipartResolver multipartResolver(@Value("${kms.multipart.max-upload-size:-1}") long maxUploadSize,
                                                      @Value("${kms.multipart.max-upload-size-per-file:-1}") long maxUploadSizePerFile) {
        CommonsMultipartResolver resolver = new CommonsMultipartResolver();
        resolver.setDefaultEncoding("UTF-8");
        // A default of -1 means no limit in commons-fileupload; this applies to both the total
        // request size and the per-file size.
        resolver.setMaxUploadSize(maxUploadSize);
        resolver.setMaxUploadSizePerFile(maxUploadSizePerFile);
        return resolver;
    }
}
