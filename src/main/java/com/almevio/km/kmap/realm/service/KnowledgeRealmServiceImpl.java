/*
 * Realm service that passes its list queries straight to the DAO. Its update first compares the
 * new name with the stored one. If the name changed, it copies the new name into every
 * subscription and subscription notice keyed by the realm's id, and then saves the realm through
 * the inherited update.
 */
package com.almevio.km.kmap.realm.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.kmap.realm.dao.KnowledgeRealmDAO;
import com.almevio.km.kmap.realm.model.KnowledgeRealm;
import com.almevio.km.sub.notice.model.SubscriptionNotice;
import com.almevio.km.sub.notice.service.SubscriptionNoticeService;
import com.almevio.km.sub.subscription.model.Subscription;
import com.almevio.km.sub.subscription.service.SubscriptionService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KnowledgeRealmServiceImpl extends AbstractBaseService implements KnowledgeRealmService {

    @Autowired
    private KnowledgeRealmDAO dao;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private SubscriptionNoticeService noticeService;

    @Override
    public KnowledgeRealmDAO getDao() {
        return dao;
    }
     @Override
     public DataPackage<KnowledgeRealm> queryRealms(String domainId, int pageNo, int linesPerPage) throws Exception{
    	return getDao().queryRealms(domainId, pageNo, linesPerPage);
    }
     @Override
     public List<KnowledgeRealm> listRealms(String domainId) throws Exception{
    	return getDao().listRealms(domainId);
    }
	@Override
	public IEntity update(IEntity entity) throws Exception {
		KnowledgeRealm realm = (KnowledgeRealm)entity;
		// The stored copy is read before saving so that the old name can be compared with the new
		// one.
		KnowledgeRealm tempRealm = (KnowledgeRealm)getDao().find(realm.getId());
		// realm.getName() must be non-null because equals is called on it. If the name is
		// unchanged, no subscriptions or notices are touched.
		if(!realm.getName().equals(tempRealm.getName())){
			// Subscriptions keep their own copy of the name as contentName, so each one is
			// rewritten and saved one at a time.
			for (final Subscription sub : subscriptionService.listByContentId(realm.getId())) {
				sub.setContentName(realm.getName());
				subscriptionService.update(sub);
			}
			List<SubscriptionNotice> notices = noticeService.ListSubscriptionNoticByContentId(realm.getId());
			for (SubscriptionNotice notice : notices) {
				notice.setContentName(realm.getName());
				noticeService.update(notice);
			}
		}
		// The realm is saved only after propagation, so an exception from any subscription or
		// notice update leaves the realm unsaved.
		return super.update(entity);
	}
}
