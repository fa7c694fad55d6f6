/*
 * Registers LuceneMegerOneJob with Quartz as two Spring beans: a durable job detail and a cron
 * trigger tied to it through the injected detail bean.
 */
package com.almevio.km.common.utils.lucene;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 文件描述: LuceneMegerOneJob 定时任务的登记 (Quartz), 执行时间由设置 kms.lucene.merge-cron 指定, 默认每天凌晨 2 点 <br>
 */
@Configuration
public class LuceneMegerOneJobConfig {

	/**
	 * storeDurably keeps the job stored in the scheduler even while no trigger refers to it.
	 */
	@Bean
	public JobDetail luceneMegerOneJobDetail() {
		return JobBuilder.newJob(LuceneMegerOneJob.class).withIdentity("luceneMegerOneJob").storeDurably().build();
	}

	/**
	 * The cron uses Quartz's seconds-first format; the default fires at 02:00:00 each day. An
	 * invalid expression makes cronSchedule throw, so bean creation and startup fail.
	 */
	@Bean
	public Trigger luceneMegerOneTrigger(JobDetail luceneMegerOneJobDetail,
			@Value("${kms.lucene.merge-cron:0 0 2 * * ?}") String cron) {
		return TriggerBuilder.newTrigger().forJob(luceneMegerOneJobDetail).withIdentity("luceneMegerOneTrigger")
				.withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
	}
}
