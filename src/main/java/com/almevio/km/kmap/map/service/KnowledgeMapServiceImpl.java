/*
 * Implements the knowledge map workflow on top of the generic base service, using an injected DAO,
 * role lookup, search engine and notice service. Submit and rollback each append a flow-history
 * entry built from the map's status before the change. They then adjust approvers or the search
 * index and save through a shared helper that creates or updates depending on whether the map has
 * an id. Released maps are indexed on submit, and on rollback to initial editing they lose their
 * index entry and, if released, their notices. Most queries delegate to the DAO; the participation
 * list instead filters, sorts newest first and pages in memory.
 */
package com.almevio.km.kmap.map.service;

import cn.myapps.common.model.role.Role;
import cn.myapps.common.util.StringUtil;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.kmap.map.dao.KnowledgeMapDAO;
import com.almevio.km.kmap.map.model.ApproverHistory;
import com.almevio.km.kmap.map.model.KnowledgeMap;
import com.almevio.km.kmap.map.model.KnowledgeMapFlowHistory;
import com.almevio.km.role.service.RoleService;
import com.almevio.km.search.engine.SearchEngine;
import com.almevio.km.sub.notice.service.SubscriptionNoticeService;
import com.almevio.km.user.model.KmsUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class KnowledgeMapServiceImpl extends AbstractBaseService implements KnowledgeMapService {

    @Autowired
    private KnowledgeMapDAO mapDao;
    @Autowired
    private RoleService roleService;
    @Autowired
    private SearchEngine searchEngine;
	@Autowired
	private SubscriptionNoticeService noticeService;

    /**
     * Hands the base service this DAO, so inherited find, create, update and delete run against
     * it.
     */
    @Override
    public KnowledgeMapDAO getDao() {
        return mapDao;
    }
    @Override
    public IEntity create(IEntity entity) throws Exception {
        // Every map created through this method starts with status initiate, lastOperation create
        // and the current time as creation date, whatever the caller set.
        KnowledgeMap newMap=(KnowledgeMap) entity;
        newMap.setCreateDate( new Date() );
        newMap.setLastOperation("create");
        newMap.setStatus("initiate");
        return super.create(entity);
    }
    /**
     * 删除知识地图以及搜索引擎文档
     *
     * @param pk
     * @throws Exception
     */
    @Transactional
    @Override
    public void delete(String pk) throws Exception {
        // A failure to load the map or remove its index entry is printed and ignored, so the
        // record itself is still deleted by super.delete.
        try {
            KnowledgeMap knowledgeMap = (KnowledgeMap) this.find(pk);
            searchEngine.deleteIndex(knowledgeMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.delete(pk);
    }

    /**
     * 更新地图信息
     *
     * @param oldMap
     * @param user
     * @param flowHistorys
     * @param status
     */
    private KnowledgeMap updateKnowledgeMapMessage(KnowledgeMap oldMap, KmsUser user, List<KnowledgeMapFlowHistory> flowHistorys, String status) throws Exception {
        // 设置最后一次更新时间
        oldMap.setLastModifyDate(new Date());
        oldMap.setStatus(status);
        oldMap.setFlowHistorys(flowHistorys);
        // A blank id means the map has never been stored; super.create is called rather than
        // this.create, so a first save keeps the status passed here instead of being reset to
        // initiate.
        if(StringUtil.isBlank(oldMap.getId())){
            return (KnowledgeMap) super.create(oldMap);
        }
        return (KnowledgeMap) super.update(oldMap);
    }

    /**
     * @param oldMap
     * @param user
     */
    private KnowledgeMapFlowHistory addFlowHistory(KnowledgeMap oldMap, KmsUser user,
                                                   String status) throws Exception {

        // Builds an unsaved entry; callers set remark and action type and append it to the map's
        // list themselves.
        KnowledgeMapFlowHistory history = new KnowledgeMapFlowHistory();
        history.setKnowledgeMapId(oldMap.getId());
        history.setAuditorId(user.getId());
        history.setAuditor(user.getName());
        history.setCreateDate(new Date());
        //如果当前地图是已发布状态，则设置该表单为重做
        if (oldMap.getStatus().equals("release")) {   //已发布
            history.setStatus("redo");
        } else {
            history.setStatus(status);
        }
        return history;

    }

    /**
     * 地图提交
     *
     * @param knowledgeMap
     * @param user
     * @param nextStatus
     * @param remark
     */
    @Override
    public KnowledgeMap submit(KnowledgeMap knowledgeMap, KmsUser user, String nextStatus, String remark) throws Exception {

        // The entry records the status the map is leaving, read before updateKnowledgeMapMessage
        // overwrites it; action type 1 marks a forward step.
        KnowledgeMapFlowHistory flowHistory = this.addFlowHistory(knowledgeMap, user, knowledgeMap.getStatus());
        flowHistory.setRemark(remark);
        flowHistory.setActionType(1);
        List<KnowledgeMapFlowHistory> flowHistorys = knowledgeMap.getFlowHistorys();
        // The map's own list is extended in place and set back, so the saved map carries all
        // earlier entries plus the new ones.
        flowHistorys.add(flowHistory);
        //提交至发布状态时，追加一条发布记录
        if("release".equals(nextStatus)){
            // This second entry gets the target status but no remark or action type.
            KnowledgeMapFlowHistory releaseFlowHistory = this.addFlowHistory(knowledgeMap, user, nextStatus);
            flowHistorys.add(releaseFlowHistory);
        }
        knowledgeMap.setLastOperation("submit");
        knowledgeMap.setFlowHistorys(flowHistorys);
        KnowledgeMap map = this.updateKnowledgeMapMessage(knowledgeMap, user, flowHistorys, nextStatus);
        //添加索引
        if ("release".equals(nextStatus)) {
            // Indexes the map returned by the save, and only when the target is release.
            searchEngine.addIndex(map);
        }
        return map;
    }

    /**
     * 地图回退
     *
     * @param knowledgeMap
     * @param user
     * @param nextStatus
     * @param remark
     */
    @Override
    public KnowledgeMap rollback(KnowledgeMap knowledgeMap, KmsUser user, String nextStatus, String remark) throws Exception {
        // Approver names and ids are gathered into comma-separated strings for the standard, edit
        // and pass branches.
        List<ApproverHistory> oldApproverHistorys = knowledgeMap.getApproverHistorys();   //审核人历史信息
        StringBuffer approvers = new StringBuffer(); //审核人姓名
        StringBuffer approverIds = new StringBuffer(); //审核人ID
        // Built before the status changes, so the entry holds the old status; the release check in
        // the initiate branch also relies on the old status still being on the map.
        KnowledgeMapFlowHistory flowHistory = this.addFlowHistory(knowledgeMap, user, knowledgeMap.getStatus());
        flowHistory.setRemark(remark);

        if (nextStatus.equals("initiate")) {  //回退状态至初始编辑
            List<KnowledgeMapFlowHistory> historys = knowledgeMap.getFlowHistorys();
            // Flow entries record the status each action started from, so the first one tagged
            // initiate names whoever moved the map out of initial editing; that person becomes the
            // sole approver.
            for (KnowledgeMapFlowHistory history : historys) {
                if (history.getStatus().equals("initiate")) {//拿到第一次操作流程
                    knowledgeMap.setApprovers(history.getAuditor());   //设置审核人名字
                    knowledgeMap.setApproverIds(history.getAuditorId());  //设置审核人ID
                    break;
                }
            }
            //如果当前地图是已发布状态
            if (knowledgeMap.getStatus().equals("release")) {   //已发布
                // 删除知识地图相关的通知
                noticeService.deleteByResourceId(knowledgeMap.getId());
            }
            //只要不是已发布状态会驳回到初始编辑,都需要将索引删除(因为保存为草稿状态了)
            try {
                // Index removal runs for every rollback to initiate, released or not; a failure is
                // printed and the rollback continues.
                searchEngine.deleteIndex(knowledgeMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //退回日常审核
        } else if (nextStatus.equals("standard")) {  //回退状态至日常审核

            // Every approver history tagged initiate is joined, e.g. A and B give A,B once the
            // trailing comma is cut; with no match both strings end up empty because Math.max
            // keeps the length at zero.
            for (ApproverHistory approverHistory : oldApproverHistorys) {
                if (approverHistory.getStatus().equals("initiate")) { //选取初始编辑的审核人
                    approvers.append(approverHistory.getApprover() + ",");
                    approverIds.append(approverHistory.getApproverId() + ",");
                }
            }
            approvers.setLength(Math.max(approvers.length() - 1, 0)); //去掉最后一个逗号
            approverIds.setLength(Math.max(approverIds.length() - 1, 0));
            knowledgeMap.setApprovers(approvers.toString());
            knowledgeMap.setApproverIds(approverIds.toString());
        } else if (nextStatus.equals("edit")) {  //回退至日常编辑
            List<ApproverHistory> approverHistorys = knowledgeMap.getApproverHistorys();

            // Same joining as the standard branch, but taking approvers recorded under standard.
            for (ApproverHistory approverHistory : approverHistorys) {
                if (approverHistory.getStatus().equals("standard")) { //拿到日常审核的审核人员
                    approvers.append(approverHistory.getApprover()).append(",");
                    approverIds.append(approverHistory.getApproverId()).append(",");
                }
            }
            approvers.setLength(Math.max(approvers.length() - 1, 0)); //去掉最后一个逗号
            approverIds.setLength(Math.max(approverIds.length() - 1, 0));
            knowledgeMap.setApprovers(approvers.toString());
            knowledgeMap.setApproverIds(approverIds.toString());

        } else if (nextStatus.equals("review")) {  //回退至待审校
            List<KnowledgeMapFlowHistory> historys = knowledgeMap.getFlowHistorys();
            // Action type -1 is set only when an initiate entry exists; otherwise the entry keeps
            // whatever action type it was created with.
            for (KnowledgeMapFlowHistory history : historys) {
                if (history.getStatus().equals("initiate")) {   //拿到初始编辑的审核人名字和Id
                    knowledgeMap.setApprovers(history.getAuditor());
                    knowledgeMap.setApproverIds(history.getAuditorId());
                    //找到初始编辑记录时才标记为回退
                    flowHistory.setActionType(-1);
                    break;
                }
            }

        } else if (nextStatus.equals("pass")) {  //回退至待通过
            for (ApproverHistory approverHistory : oldApproverHistorys) {
                if (approverHistory.getStatus().equals("initiate")) {  //拿到初始编辑的审核人名字和Id
                    approvers.append(approverHistory.getApprover() + ",");
                    approverIds.append(approverHistory.getApproverId() + ",");
                    // Set on each match, so any initiate approver marks this as a step back; with
                    // none the action type is left unset.
                    flowHistory.setActionType(-1);
                }
            }
            approvers.setLength(Math.max(approvers.length() - 1, 0));  //去掉最后一个逗号
            approverIds.setLength(Math.max(approverIds.length() - 1, 0));
            knowledgeMap.setApprovers(approvers.toString());
            knowledgeMap.setApproverIds(approverIds.toString());
        }
        // Any other target status skips approver changes but still records the entry and moves the
        // map to that status.
        List<KnowledgeMapFlowHistory> flowHistorys = knowledgeMap.getFlowHistorys();
        flowHistorys.add(flowHistory);
        knowledgeMap.setLastOperation("rollback");
        knowledgeMap.setFlowHistorys(flowHistorys);
        return this.updateKnowledgeMapMessage(knowledgeMap, user, flowHistorys, nextStatus);
    }

    /**
     * 根据领域Id，地图标题 获取该领域下的所有地图列表
     *
     * @param realmId
     * @param title
     * @param page
     * @param rows
     * @throws Exception
     */
    @Override
    public DataPackage<KnowledgeMap> queryByRealmId(String realmId, String title, int page, int rows) throws Exception {
        return this.getDao().queryByRealmId(realmId, title, page, rows);
    }

    /**
     * 查询待办单据
     *
     * @param userId
     * @param page
     * @param rows
     * @return
     */
    @Override
    public DataPackage<KnowledgeMap> queryPending(String userId, int page, int rows) throws Exception {
        // The user's roles are passed to the DAO together with the user id for the pending query.
        List<Role> roles = roleService.listRolesByUserId(userId);
        return this.getDao().queryPending(userId, roles, page, rows);
    }

    @Override
    public String buildSeriaNumber() throws Exception {
        // 流水号格式：8位日期(yyyyMMdd)加3位当天序号，序号不足3位时补零
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String date = format.format(new Date());
        String suffix = "";

        // 查询当天的添加的知识地图的个数
        int count = this.getDao().countBySerialNumber(date);
        // Pads the DAO count for today's date to three digits: 7 gives 007, 42 gives 042, 123
        // stays 123, and counts above 999 give a longer suffix; a count of 0 yields 000.
        if (count < 10) {
            suffix = "00" + count;
        } else if (count >= 10 && count < 100) {
            suffix = "0" + count;
        } else {
            suffix = count + "";
        }
        return format.format(new Date()) + suffix;
    }

    /**
     * 我参与的知识地图列表信息
     *
     * @param userId
     * @param page
     * @param rows
     * @return
     * @throws Exception
     */
    @Override
    public DataPackage<KnowledgeMap> queryCope(String userId, int page, int rows) throws Exception {
        DataPackage<KnowledgeMap> dataPackage = new DataPackage<>();
        // Loads every map and keeps those where the user is the auditor of any flow entry; the
        // break stops a map being added twice.
        List<KnowledgeMap> knowledgeMaps = this.getDao().listByAll();
        List<KnowledgeMap> mapDatas = new ArrayList<>();
        for (KnowledgeMap knowledgeMap : knowledgeMaps) {
            List<KnowledgeMapFlowHistory> flowHistorys = knowledgeMap.getFlowHistorys();
            for (KnowledgeMapFlowHistory flowHistory : flowHistorys) {
                if (flowHistory.getAuditorId().equals(userId)){
                    //当前审核人id就是她自己
                    mapDatas.add(knowledgeMap);
                    break;
                }
            }
        }
        //将datas集合通过创建时间排序
        MyCompartor mc = new MyCompartor();
        // Sorting happens before paging, so page contents follow creation date from newest to
        // oldest.
        Collections.sort(mapDatas, mc);
        dataPackage.setRowCount(mapDatas.size());
        dataPackage.setLinesPerPage(rows);
        dataPackage.setPageNo(page);
        // Pages start at 1: page 2 with 10 rows covers indexes 10 to 19, and with 15 matches the
        // end is clamped to 15.
        int beginIndex = (page - 1) * rows;
        int endIndex = page * rows;
        // Past the last page, datas is null and rowCount is reset to 0 instead of the total.
        if (beginIndex >= mapDatas.size()) {
            dataPackage.setDatas(null);
            dataPackage.setRowCount(0);
            return dataPackage;
        }
        if (endIndex >= mapDatas.size())
            endIndex = mapDatas.size();
        // subList returns a view backed by mapDatas, not a copy.
        dataPackage.setDatas(mapDatas.subList(beginIndex, endIndex));
        return dataPackage;
    }

    /**
     * Raw Comparator, so the casts assume every element is a KnowledgeMap; comparing map2 to map1
     * puts the newest first.
     */
    private class MyCompartor implements Comparator {
        /**
         * 按创建时间排序，从新到旧
         */
        @Override
        public int compare(Object o1, Object o2) {
            KnowledgeMap map1 = (KnowledgeMap) o1;
            KnowledgeMap map2 = (KnowledgeMap) o2;
            return map2.getCreateDate().compareTo(map1.getCreateDate());
        }
    }
}
