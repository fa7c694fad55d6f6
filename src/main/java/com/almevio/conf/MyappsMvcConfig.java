/*
 * Sets up the web layer. It registers a security filter on all paths, the startup listener, two
 * upload servlets outside Spring MVC, static and uploads resource mappings, a persistence
 * interceptor and the application-context helper bean. KmsStartListener runs on context refresh,
 * which happens before ApplicationReadyEvent, so its file monitoring and InitInstance work run
 * before initKmTables sets up the schema. initKmTables finds SchemaHelper through the static
 * helper, so it depends on the SpringApplicationContextUtil bean declared here.
 */
package com.almevio.conf;

import cn.myapps.common.util.PropertyUtil;

import com.almevio.km.common.utils.SpringApplicationContextUtil;
import com.almevio.km.excutor.async.KmsPersistenceHandlerInterceptor;
import com.almevio.km.security.KmsSecurityFilter;
import com.almevio.km.web.BreakpointUploadServlet;
import com.almevio.km.web.OfficeUploadServlet;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class MyappsMvcConfig extends WebMvcConfigurerAdapter {

    @Bean
    public FilterRegistrationBean filterRegistrationBeanSecurityFilter() {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        // The filter is created here rather than injected, so Spring does not autowire its fields.
        KmsSecurityFilter filter = new KmsSecurityFilter();
        //把项目中我们创建的拦截器初始化传入FilterRegistrationBean中
        filterRegistrationBean.setFilter(filter);
        //给拦截路径赋值
        filterRegistrationBean.addUrlPatterns("/*");
        //返回filterRegistrationBean供程序调用
        return filterRegistrationBean;
    }

    @Bean
    public KmsStartListener applicationStartListener() {
        return new KmsStartListener();
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        //配置放行源
        //这样我们就能通过浏览器，直接访问到我们的本地资源了
        registry.addResourceHandler("/**").addResourceLocations("classpath:/static/").addResourceLocations("/");
        // The folder is resolved once, when the handlers are registered. For example,
        // /uploads/a.png is served from PropertyUtil.getPath() + "/uploads/a.png".
        String uploadsFolderPath = PropertyUtil.getPath() + "/uploads/";
        registry.addResourceHandler("/uploads/**").addResourceLocations("file:" + uploadsFolderPath);
        super.addResourceHandlers(registry);
    }

    /**
     * Servlets registered this way run outside the DispatcherServlet, so MVC interceptors do not
     * reach them. The all-paths security filter still applies.
     */
    @Bean
    public ServletRegistrationBean getOfficeUploadServlet() {
        ServletRegistrationBean programServlet = new ServletRegistrationBean(new OfficeUploadServlet());
        programServlet.addUrlMappings("/api/office/upload/*");
        return programServlet;
    }

    @Bean
    public ServletRegistrationBean getTrayUploadServlet() {
        ServletRegistrationBean programServlet = new ServletRegistrationBean(new BreakpointUploadServlet());
        programServlet.addUrlMappings("/tray/service/upload/*");
        return programServlet;
    }

    /**
     * Registers the helper that initKmTables later uses through its static getBean.
     */
    @Bean
    public SpringApplicationContextUtil getSpringApplicationContextUtil() {
        return new SpringApplicationContextUtil();
    }

    /**
     * 注册持久化拦截器，排除静态资源路径
     * @param registry
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        super.addInterceptors(registry);
        registry.addInterceptor(new KmsPersistenceHandlerInterceptor()).addPathPatterns("/**").excludePathPatterns("/static/**");
    }

    /**
     * 应用启动完成后,才初始化数据库相关内容，获取SchemaHelper并调用其init方法
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initKmTables(){
        try {
            // Any failure in lookup or init is only printed, so the application keeps running
            // without the schema setup.
            SchemaHelper schemaHelper= SpringApplicationContextUtil.getBean(SchemaHelper.class);
            schemaHelper.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
