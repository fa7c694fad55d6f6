/*
 * Provides subscription storage on top of the generic base service: most methods pass straight to
 * SubscriptionDao, while create first fills in a missing content name by loading the subscribed
 * record from the matching service, then stamps the creation date. Those services are fetched from
 * the Spring ApplicationContext at call time, so create relies on setApplicationContext having
 * run, which Spring does for ApplicationContextAware beans before they are used.
 */
package com.almevio.km.sub.subscription.service;

import cn.myapps.common.util.StringUtil;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.kmap.map.model.KnowledgeMap;
import com.almevio.km.kmap.map.service.KnowledgeMapService;
import com.almevio.km.kmap.realm.model.KnowledgeRealm;
import com.almevio.km.kmap.realm.service.KnowledgeRealmService;
import com.almevio.km.sub.subscription.dao.SubscriptionDao;
import com.almevio.km.sub.subscription.model.Subscription;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.tkm.team.service.TeamService;
import com.almevio.km.user.model.KmsUser;

import java.util.Date;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 订阅服务实现类。<br>
 * 
 */
@Service
public class SubscriptionServiceImpl extends AbstractBaseService implements SubscriptionService, ApplicationContextAware {
	@Autowired
	private SubscriptionDao dao;

	/**
	 * Set by Spring through setApplicationContext and read only in create, to look up TeamService,
	 * KnowledgeRealmService and KnowledgeMapService.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Returns the injected DAO; findByContentId and listByContentId reach it through this getter
	 * while the other methods use the field directly, and both are the same object.
	 */
	@Override
	public SubscriptionDao getDao() {
		return dao;
	}


	/**
	 * 根据内容ID查找订阅该内容的人员
	 * 
	 * @param contentId 内容ID
	 * @return 用户ID列表
	 * @throws Exception
	 */
	@Override
	public List<String> listUserIdByContentId(String contentId) throws Exception {
		return this.dao.listUserIdByContentId(contentId);
	}

	@Override
	@Transactional
	public IEntity create(IEntity entity) throws Exception {
		// The cast assumes callers pass a Subscription; any other entity type fails here with
		// ClassCastException before anything is saved.
		Subscription subscription = (Subscription) entity;
		//订阅内容名称
		if (StringUtil.isBlank(subscription.getContentName())) {
			//计划
			if (subscription.getContentType()==1) {
				TeamService service = this.applicationContext.getBean(TeamService.class);
				Team team = (Team)service.find(subscription.getContentId());
				subscription.setContentName(team.getName());
			}
			//话题
			if (subscription.getContentType()==2) {
				KnowledgeRealmService service = this.applicationContext.getBean(KnowledgeRealmService.class);
				KnowledgeRealm realm = (KnowledgeRealm)service.find(subscription.getContentId());
				subscription.setContentName(realm.getName());
			}
			//知识地图
			if (subscription.getContentType()==3) {
				KnowledgeMapService service = this.applicationContext.getBean(KnowledgeMapService.class);
				KnowledgeMap map = (KnowledgeMap)service.find(subscription.getContentId());
				subscription.setContentName(map.getTitle());
			}
		}
		
		// The creation date is always overwritten with the current time before the base class
		// saves the entity.
		subscription.setCreateDate(new Date());
		return super.create(subscription);
	}


	/**
	 * 分页查询用户的订阅
	 * 
	 * @param userId 用户ID
	 * @param linesPerPage 每页行数
	 * @param pageNo 页码
	 * @return DataPackage
	 * @throws Exception
	 */
	public DataPackage<Subscription> query(String userId, int linesPerPage, int pageNo) throws Exception {
		return this.dao.querySubscription(userId, linesPerPage, pageNo);
	}

	/**
	 * 判断用户是否订阅了知识内容
	 * 
	 * @param contentId 内容ID
	 * @param user 登录用户
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isSubscription(String contentId, KmsUser user) throws Exception {
		return this.dao.isSubscription(contentId, user);
	}

	
	public Subscription findByContentId(String contentId) throws Exception {
		return this.getDao().findByContentId(contentId);
	}

	public List<Subscription> listByContentId(String contentId) throws Exception {
		return this.getDao().listByContentId(contentId);
	}


	@Override
	public void deleteByUserIdAndContentId(String userId, String contentId) throws Exception {
		this.dao.deleteByUserIdAndContentId(userId, contentId);
	}

	@Override
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		this.applicationContext = appContext;
	}
}
