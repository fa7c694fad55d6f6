package com.almevio.km.sub.notice.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.sub.notice.model.SubscriptionNotice;

import java.util.List;

/**
 * Paged and lookup queries on subscription notices, keyed by user, resource or content id.
 */
public interface SubscriptionNoticeDao extends IDAO {
	
	/**
	 * 根据制定条件查询关注消息信息
	 * @param linesPerPage
	 * @param pageNo
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	DataPackage<SubscriptionNotice> querySubscriptionNotices(String userId,int linesPerPage, int pageNo) throws Exception;

	/**
	 * 根据资源id获取资源信息
	 * @param resourceId
	 * @return
	 * @throws Exception
	 */
	SubscriptionNotice findSubscriptionByResourceId(String resourceId) throws Exception;

	/**
	 * 根据动作id获取关注信息
	 * @param contentId
	 * @return
	 * @throws Exception
	 */
	List<SubscriptionNotice> ListSubscriptionNoticByContentId(String contentId) throws Exception;

	/**
	 * 根据资源id删除用户通知信息
	 * @param resourceId
	 * @throws Exception
	 */
	void deleteByResourceId(String resourceId) throws Exception;

}
