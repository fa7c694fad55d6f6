/*
 * Abstract base for the application's Quartz jobs, adding nothing to Spring's QuartzJobBean.
 */
package com.almevio.km.common.utils.lucene;

import org.springframework.scheduling.quartz.QuartzJobBean;

public abstract class Job extends QuartzJobBean {
}
