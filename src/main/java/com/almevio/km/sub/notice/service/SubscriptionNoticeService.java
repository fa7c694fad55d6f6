package com.almevio.km.sub.notice.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.sub.notice.model.SubscriptionNotice;
import com.almevio.km.sub.subscription.model.Subscription;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * 用户关注消息服务类
 */
public interface SubscriptionNoticeService extends IService<Subscription>{
	/**
	 * 为小组关注者添加同步消息（团队空间）
	 * @param fileId 文件id
	 * @param teamId 小组id
	 * @throws Exception
	 */
	@Transactional
	void createByTeam(String fileId, String teamId) throws Exception;
	
	
	/**
	 * 为知识地图关注者添加同步消息信息(公共知识)
	 * @param mapId知识地图id
	 * @param realmId知识域id
	 * @throws Exception
	 */
	@Transactional
	void createByRealm(String mapId, String realmId) throws Exception;
	
	/**
	 * 为知识地图关注者添加同步消息信息(我的知识空间)
	 * @param mapId知识地图id
	 * @param knowledgeMapId被关注的知识地图id
	 * @throws Exception
	 */
	@Transactional
	void createByKnowledgeMap(String mapId, String knowledgeMapId) throws Exception;
	
	/**
	 * 查询
	 * @param userId
	 * @param linesPerPage每页记录数
	 * @param pageNo跳转页数
	 * @return
	 * @throws Exception
	 */
	DataPackage<SubscriptionNotice> query(String userId, int linesPerPage, int pageNo)  throws Exception;
	
	/**
	 * 修改消息是否已看标志
	 * @param subscriptionResourceId
	 * @throws Exception
	 */
	@Transactional
	void updateRead(String subscriptionResourceId) throws Exception;

	/**
	 * 根据动作id查找所有关注信息
	 * @param actionId
	 * @return
	 * @throws Exception
	 */
	List<SubscriptionNotice> ListSubscriptionNoticByContentId(String actionId) throws Exception;

	/**
	 * 根据资源id删除用户通知信息
	 * @param id
	 * @throws Exception
	 */
	void deleteByResourceId(String id) throws Exception;
}
