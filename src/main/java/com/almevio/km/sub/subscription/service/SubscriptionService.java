package com.almevio.km.sub.subscription.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.sub.subscription.model.Subscription;
import com.almevio.km.user.model.KmsUser;

import java.util.List;

/**
 * 订阅服务接口。
 * 
 */
public interface SubscriptionService extends IService<Subscription> {
	
	
	/**
	 * 根据内容ID查询订阅用户
	 * 
	 * @param contentId
	 * @return
	 * @throws Exception
	 */
	public List<String> listUserIdByContentId(String contentId) throws Exception;

	/**
	 * 分页查询用户的订阅
	 * 
	 * @param userId 用户ID
	 * @param linesPerPage 每页行数
	 * @param pageNo 页码
	 * @return DataPackage
	 * @throws Exception
	 */
	public DataPackage<Subscription> query(String userId,int linesPerPage, int pageNo) throws Exception;
	
	/**
	 * 判断用户是否订阅了知识内容。
	 * 
	 * @param contentId 内容ID
	 * @param user 登录用户
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isSubscription(String contentId, KmsUser user) throws Exception;
	
	/**
	 * 取消订阅知识内容
	 * 
	 * @param userId 用户ID
	 * @param contentId 内容ID
	 * @throws Exception
	 */
	public void deleteByUserIdAndContentId(String userId, String contentId) throws Exception;
	
	
	/**
	 * 根据内容ID查询订阅（Subscription）。
	 * 
	 * @param contentId
	 * @return
	 * @throws Exception
	 */
	public Subscription findByContentId(String contentId) throws Exception;

	/**
	 * 根据内容ID查询全部订阅（Subscription）。
	 * 
	 * @param contentId
	 * @return
	 * @throws Exception
	 */
	public List<Subscription> listByContentId(String contentId) throws Exception;
}
