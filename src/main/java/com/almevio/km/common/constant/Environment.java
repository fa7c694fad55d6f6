/*
 * Captures the web application's real filesystem root when Spring supplies the context, and
 * resolves relative paths against it through one shared instance.
 */
package com.almevio.km.common.constant;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;

public class Environment implements ApplicationContextAware {
	/**
	 * 文件上传地址前缀
	 */
	public static final String UPLOAD_PATH_PREFIX = "/uploads/kms/";

	private static Environment INSTANCE;

	/**
	 * Web服务器真实路径
	 */
	private String path;

	/**
	 * Until setApplicationContext runs, the instance created here has no path.
	 */
	public static Environment getInstance() {
		if (INSTANCE == null) {
			synchronized (Environment.class) {
				INSTANCE = new Environment();
			}
		}
		return INSTANCE;
	}

	/**
	 * 获取相对路径对应的服务器真实路径
	 */
	public String getRealPath(String relativePath) {
		// Plain concatenation with no separator added, so relativePath carries its own leading
		// slash, as UPLOAD_PATH_PREFIX does.
		return path + relativePath;
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		WebApplicationContext context = (WebApplicationContext) applicationContext;
		path = context.getServletContext().getRealPath("");
		INSTANCE = this;
	}

}
