/*
 * Creates, lists, marks read and deletes subscription notices, writing one notice row for each
 * subscriber of a team, realm or knowledge map. Subscriber ids and the file, team, map and realm
 * records come from other services. Those services are fetched from the ApplicationContext stored
 * by setApplicationContext. Persistence goes through the injected SubscriptionNoticeDao and the
 * inherited create. Each create method reuses one notice object for every subscriber and stamps
 * its own content type: 1, 2 or 3.
 */
package com.almevio.km.sub.notice.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.kmap.map.model.KnowledgeMap;
import com.almevio.km.kmap.map.service.KnowledgeMapService;
import com.almevio.km.kmap.realm.model.KnowledgeRealm;
import com.almevio.km.kmap.realm.service.KnowledgeRealmService;
import com.almevio.km.sub.notice.dao.SubscriptionNoticeDao;
import com.almevio.km.sub.notice.model.SubscriptionNotice;
import com.almevio.km.sub.subscription.service.SubscriptionService;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.tkm.team.service.TeamService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户关注消息服务实现类
 */
@Service
public class SubscriptionNoticeServiceImpl extends AbstractBaseService implements SubscriptionNoticeService,ApplicationContextAware{
	@Autowired
	private SubscriptionNoticeDao dao;
	private ApplicationContext applicationContext;
	
	@Override
	public SubscriptionNoticeDao getDao() {
		return dao;
	}

	@Override
	public void createByTeam(String fileId,String teamId)
			throws Exception {
		//根据小组id去查小组关注者userIds
		List<String> userIds = applicationContext.getBean(SubscriptionService.class).listUserIdByContentId(teamId);
		// With no subscribers, the method returns without loading the file or the team.
		if(userIds.size()>0){
			FileObject file = (FileObject) applicationContext.getBean(FileService.class).find(fileId);
			Team team = (Team) applicationContext.getBean(TeamService.class).find(teamId);
			SubscriptionNotice notice = new SubscriptionNotice();
			notice.setResourceId(fileId);
			notice.setResourceName(file.getName());
			notice.setContentType(1);
			notice.setContentId(teamId);
			notice.setContentName(team.getName());
			notice.setCreateDate(new Date());
			notice.setRead(false);
			// The same notice object is reused for each subscriber, and only id and user id change
			// per iteration. As a result, every row shares the resource, content and creation
			// time. The id is reset to an empty string before each create call.
			for (String userId : userIds) {
				notice.setId("");
				notice.setUserId(userId);
				super.create(notice);
			}
		}
	}

	@Override
	public void createByRealm(String mapId, String realmId)
			throws Exception {
		// There is no empty-subscriber check here. With no subscribers, the map and realm are
		// still loaded but no rows are written.
		List<String> userIdsByRealmId = applicationContext.getBean(SubscriptionService.class).listUserIdByContentId(realmId);
		SubscriptionNotice subscription = this.getDao().findSubscriptionByResourceId(mapId);
		// Existence is judged by any notice already stored for this map id, whatever its content
		// type.
		if(subscription == null) {
			KnowledgeMap map = (KnowledgeMap) applicationContext.getBean(KnowledgeMapService.class).find(mapId);
			KnowledgeRealm realm = (KnowledgeRealm) applicationContext.getBean(KnowledgeRealmService.class).find(realmId);
			SubscriptionNotice notice = new SubscriptionNotice();
			notice.setResourceId(mapId);
			notice.setResourceName(map.getTitle());
			notice.setContentType(2);//关注知识域
			notice.setContentId(realmId);
			notice.setContentName(realm.getName());
			notice.setCreateDate(new Date());
			notice.setRead(false);
			for (String userId : userIdsByRealmId) {
				notice.setId("");
				notice.setUserId(userId);
				super.create(notice);
			}
		}else{
			//更新订阅通知消息: 删除旧通知, 按当前订阅者重新生成 (新日期, 未读)
			deleteByResourceId(mapId);
			// The recursion goes only one level deep. The delete removed every row with this
			// resource id, so the second call finds null and takes the create branch. For example,
			// 3 old rows and 2 current subscribers end as 2 fresh unread rows.
			createByRealm(mapId, realmId);
		}
	}
	
	@Override
	public void createByKnowledgeMap(String mapId, String knowledgeMapId)
			throws Exception {
		List<String> userIds = applicationContext.getBean(SubscriptionService.class).listUserIdByContentId(knowledgeMapId);
		if(userIds.size()>0){
			KnowledgeMap map = (KnowledgeMap) applicationContext.getBean(KnowledgeMapService.class).find(mapId);
			// The realm comes from the map itself. The stored content id and name are therefore
			// the map's realm, not knowledgeMapId, even though knowledgeMapId's subscribers are
			// the ones who receive the notice.
			KnowledgeRealm realm = (KnowledgeRealm) applicationContext.getBean(KnowledgeRealmService.class).find(map.getKnowledgeReamlId());
			SubscriptionNotice notice = new SubscriptionNotice();
			notice.setResourceId(mapId);
			notice.setResourceName(map.getTitle());
			notice.setContentType(3);//关注知识地图
			notice.setContentId(realm.getId());
			notice.setContentName(realm.getName());
			notice.setCreateDate(new Date());
			notice.setRead(false);
			for (String userId : userIds) {
				notice.setId("");
				notice.setUserId(userId);
				super.create(notice);
			}
		}
	}
	
	@Override
	public DataPackage<SubscriptionNotice> query(String userId,int linesPerPage, int pageNo) throws Exception {

		DataPackage<SubscriptionNotice> noticePackage = dao.querySubscriptionNotices(userId,linesPerPage, pageNo);
		List<SubscriptionNotice> datas = noticePackage.getDatas();
		List<SubscriptionNotice> newDatas = new ArrayList<>();
		newDatas.addAll(datas);
		noticePackage.setDatas(newDatas);
		// newDatas holds the same rows, so the size difference is zero and the row count stays as
		// the DAO computed it. For example, 23 total rows with 10 on the page gives 23 - 10 + 10 =
		// 23.
		noticePackage.setRowCount(noticePackage.getRowCount() - datas.size() + newDatas.size()); // 总条数减去本页去掉的条数
		return noticePackage;
	}
	
	/**
	 * 更新关注信息的已读消息
	 * @param subscriptionNoticeId
	 * @throws Exception
	 */
	@Override
	public void updateRead(String  subscriptionNoticeId) throws Exception {
		// dao.find returns null for an unknown id, and setRead then throws NullPointerException.
		// Otherwise every column is rewritten with IS_READ set to true.
		SubscriptionNotice notice = (SubscriptionNotice) dao.find(subscriptionNoticeId);
		notice.setRead(true);
		dao.update(notice);
	}

	/**
	 * 根据动作id查找所有关注信息
	 * @param contentId
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<SubscriptionNotice> ListSubscriptionNoticByContentId(String contentId) throws Exception {
		return this.getDao().ListSubscriptionNoticByContentId(contentId);
	}

	/**
	 * 通过资源id删除用户通知信息
	 * @param resourceId
	 * @throws Exception
	 */
	@Override
	@Transactional
	public void deleteByResourceId(String resourceId) throws Exception {
		this.getDao().deleteByResourceId(resourceId);
	}
	

	@Override
	public void setApplicationContext(ApplicationContext appContext)
			throws BeansException {
		// Spring calls this before the bean is used, so the create methods can look up other
		// services from the stored context.
		applicationContext=appContext;
	}
}
