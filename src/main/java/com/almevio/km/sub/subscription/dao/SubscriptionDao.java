/*
 * Declares the subscription queries beyond the generic IDAO operations: subscriber ids and
 * subscriptions by content, a paged list per user, a user–content membership test, and deletion of
 * one user's subscription to a content.
 */
package com.almevio.km.sub.subscription.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.sub.subscription.model.Subscription;
import com.almevio.km.user.model.KmsUser;

import java.util.List;

public interface SubscriptionDao extends IDAO {
	public List<String> listUserIdByContentId(String resourceOwnerId) throws Exception;
	public DataPackage<Subscription> querySubscription(String userId, int linesPerPage, int pageNo) throws Exception;
	public boolean isSubscription(String contentId, KmsUser user) throws Exception;
	public void deleteByUserIdAndContentId(String userId, String contentId) throws Exception;
	public Subscription findByContentId(String contentId) throws Exception;
	public List<Subscription> listByContentId(String contentId) throws Exception;
}
