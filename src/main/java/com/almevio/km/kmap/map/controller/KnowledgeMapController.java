/*
 * Serves the knowledge map REST endpoints under /api/kms and moves each map through the stages
 * initiate, standard, edit, review, pass and release. Handlers take the caller from getUser, load
 * the stored map through KnowledgeMapService and authorise in one of two ways: by the map's
 * comma-joined approverIds string, or by finding KMSUPERADMINROLEID among the caller's roles from
 * RoleService. Submitting advances a map one stage and sets its next approvers. Rollback moves it
 * back a stage. Releasing also asks SubscriptionNoticeService to notify the map's realm. The
 * paging endpoints check their page arguments before querying.
 */
package com.almevio.km.kmap.map.controller;

import cn.myapps.common.model.role.Role;
import cn.myapps.common.util.StringUtil;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.exception.ResourceNotFoundException;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.kmap.map.model.ApproverHistory;
import com.almevio.km.kmap.map.model.KnowledgeMap;
import com.almevio.km.kmap.map.model.KnowledgeMapFlowHistory;
import com.almevio.km.kmap.map.service.KnowledgeMapService;
import com.almevio.km.role.service.RoleService;
import com.almevio.km.sub.notice.service.SubscriptionNoticeService;
import com.almevio.km.user.model.KmsUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * 知识地图
 * 
 */
@RestController
@RequestMapping(path = "/api/kms")
public class KnowledgeMapController extends AbstractBaseController {

	/**
	 * Loads, creates, updates, submits, rolls back, deletes and pages maps; every stage change in
	 * this controller goes through it.
	 */
	@Autowired
	private KnowledgeMapService service;

	/**
	 * Supplies a user's roles, which are searched for KMSUPERADMINROLEID wherever administrator
	 * rights are required.
	 */
	@Autowired
	private RoleService roleService;

	/**
	 * Used only when a map is released, to create subscription notices for its realm.
	 */
	@Autowired
	private SubscriptionNoticeService noticeService;

	/**
	 * 建立团队知识编号
	 */
	@GetMapping(path = "/maps/serialNumber", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource getMapSerialNumber() throws Exception {

		// The number comes entirely from the service, and no role check is made before asking for
		// it.
		String serialNumber = this.service.buildSeriaNumber();

		return success("ok", serialNumber);
	}

	/**
	 * 保存、编辑知识地图
	 */
	@PutMapping(path = "/maps", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource saveKnowledge(@RequestBody KnowledgeMap map) throws Exception {

		// A blank id means a new map. Only a holder of KMSUPERADMINROLEID may create one, and the
		// creator becomes its first and only approver.
		boolean flag = false;
		KmsUser user = getUser();
		KnowledgeMap result = null;
		// 新建知识地图
		if (StringUtils.isBlank(map.getId())) {
			List<Role> roles = this.roleService.listRolesByUserId(user.getId());
			for (Role role : roles) {
				if (!"KMSUPERADMINROLEID".equals(role.getId())) {
					continue;
				}
				map.setCreator(user.getName());
				map.setCreatorId(user.getId());
				map.setApproverIds(user.getId());
				map.setApprovers(user.getName());
				this.service.create(map);
				flag = true;
				break;
			}
			if (!flag) {
				throw new UnauthorizedException("不是企业知识管理员，无权创建知识地图");
			}
		}
		// Both the new and existing paths continue here: the map is loaded again by the request's
		// id. Only title, content, modification date and lastOperation are copied onto it, so any
		// status or approvers in the body are ignored.
		KnowledgeMap oldMap = this.service.find(map.getId());
		if (!isApproverOrAdmin(oldMap, user)) {
			throw new UnauthorizedException("不是该知识地图的处理人或企业知识管理员，无法编辑");
		}
		oldMap.setTitle(map.getTitle());
		oldMap.setContent(map.getContent());
		oldMap.setLastModifyDate(new Date());
		oldMap.setLastOperation("save");
		result = this.service.update(oldMap);
		return success("ok", result);
	}

	/**
	 * 获取单个知识地图
	 */
	@GetMapping(path = "maps/{mapId}", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource getKnowledgeMapsById(@PathVariable String mapId) throws Exception {

		// Sets the mode field on the loaded map to edit or read before returning it, based on
		// status, roles and approver ids.
		boolean flag = false;
		KmsUser user = getUser();
		KnowledgeMap map = this.service.find(mapId);
		if (map == null) {
			throw new ResourceNotFoundException("该资源已被删除");
		}

		List<Role> roles = this.roleService.listRolesByUserId(user.getId());
		// For an unreleased map, an administrator gets edit mode only while the status is
		// initiate. In addition, one of two things must hold: the first flow history entry names
		// this user as auditor, or there are no flow or approver histories at all.
		if (!map.getStatus().equals("release")) {
			for (Role role : roles) {
				if (!("KMSUPERADMINROLEID".equals(role.getId()) && map.getStatus().equals("initiate"))) {
					continue;
				}
				// When flow history exists but its first auditor is someone else, the loop moves
				// to the next role instead of falling through to the empty-history check below.
				if (map.getFlowHistorys().size() != 0) {
					KnowledgeMapFlowHistory mapFlowHistory = map.getFlowHistorys().get(0);
					if (!mapFlowHistory.getAuditorId().equals(user.getId())) {
						continue;
					}
					map.setMode("edit");
					flag = true;
					break;
				}
				if (map.getApproverHistorys().size() != 0) {
					continue;
				}
				map.setMode("edit");
				flag = true;
				break;
			}
			// In the standard, edit, review and pass stages, any user whose id appears in
			// approverIds may edit. contains is a substring test on the comma-joined id string.
			if (map.getStatus().equals("standard") && map.getApproverIds().contains(user.getId())) {
				map.setMode("edit");
				flag = true;
			}
			if (map.getStatus().equals("edit") && map.getApproverIds().contains(user.getId())) {
				map.setMode("edit");
				flag = true;
			}
			if (map.getStatus().equals("review") && map.getApproverIds().contains(user.getId())) {
				map.setMode("edit");
				flag = true;
			}
			if (map.getStatus().equals("pass") && map.getApproverIds().contains(user.getId())) {
				map.setMode("edit");
				flag = true;
			}
		} else if (map.getStatus().equals("release")) {
			map.setMode("read");
			flag = true;
		}
		// Everyone not matched above, including administrators outside the initiate stage, gets
		// the map read-only.
		if (!flag) {
			map.setMode("read");
		}
		return success("ok", map);
	}

	/**
	 * 提交知识地图
	 */
	@PutMapping(path = "/maps/submitting", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource updateKnowledgeMap(@RequestBody KnowledgeMap newMap) throws Exception {

		// The creation rule is the same as in saveKnowledge: only an administrator may submit a
		// map that has no id.
		KmsUser user = getUser();
		boolean flag = false;

		// 新建地图
		if (StringUtils.isBlank(newMap.getId())) {
			List<Role> roles = this.roleService.listRolesByUserId(user.getId());
			for (Role role : roles) {
				if (!"KMSUPERADMINROLEID".equals(role.getId())) {
					continue;
				}
				newMap.setCreator(user.getName());
				newMap.setCreatorId(user.getId());
				newMap.setApproverIds(user.getId());
				newMap.setApprovers(user.getName());
				this.service.create(newMap);
				flag = true;
				break;
			}
			if (!flag) {
				throw new UnauthorizedException("不是企业知识管理员，无权创建知识地图");
			}
		}

		KnowledgeMap result = null;
		KnowledgeMap oldMap = this.service.find(newMap.getId());
		List<ApproverHistory> oldApproverHistorys = oldMap.getApproverHistorys();
		List<ApproverHistory> newApproverHistorys = newMap.getApproverHistorys();
		// Removals go to this copy while the loops iterate the original list, which avoids a
		// ConcurrentModificationException.
		List<ApproverHistory> approverHistoryTemp = new ArrayList<>();
		approverHistoryTemp.addAll(oldApproverHistorys);

		StringBuffer approvers = new StringBuffer();
		StringBuffer approverIds = new StringBuffer();

		List<Role> roles = this.roleService.listRolesByUserId(user.getId());
		// Moves a map from initiate to standard. When approvers are supplied, an administrator
		// replaces every approver history whose status is blank or initiate with the new entries
		// marked initiate, and histories from later stages are kept. Without approvers,
		// lastOperation is set to select realmAdmin and the map is returned without any service
		// call.
		if (oldMap.getStatus().equals("initiate")) {
			if (newApproverHistorys.size() != 0) {
				for (Role role : roles) {
					if (!"KMSUPERADMINROLEID".equals(role.getId())) {
						continue;
					}
					if (newApproverHistorys.size() > 0) {
						for (ApproverHistory oldApproverHistory : oldApproverHistorys) {
							if (!StringUtil.isBlank(oldApproverHistory.getStatus()) && !oldApproverHistory.getStatus().equals("initiate")) {
								continue;
							}
							approverHistoryTemp.remove(oldApproverHistory);
						}
						for (ApproverHistory approverHistory : newApproverHistorys) {
							approverHistory.setStatus("initiate");
							approverHistoryTemp.add(approverHistory);
							// Example: approvers A (id 1) and B (id 2) build A,B, and 1,2, and the
							// setLength calls below drop the trailing comma, giving A,B and 1,2.
							approvers.append(approverHistory.getApprover()).append(",");
							approverIds.append(approverHistory.getApproverId()).append(",");
						}
					}
					// Cutting one character is valid here because this branch only runs after at
					// least one approver has been appended.
					approvers.setLength(approvers.length() - 1);
					approverIds.setLength(approverIds.length() - 1);
					oldMap.setApproverHistorys(approverHistoryTemp);
					oldMap.setApprovers(approvers.toString());
					oldMap.setApproverIds(approverIds.toString());
					if (!StringUtil.isBlank(newMap.getContent())) {
						oldMap.setContent(newMap.getContent());
					}
					// The map goes to the service with stage name standard, and the new approvers
					// become its current approverIds.
					result = this.service.submit(oldMap, user, "standard", null);
					flag = true;
					break;
				}
				if (!flag) {
					throw new UnauthorizedException("非企业知识管理员,无法继续进行");
				}
			} else {
				oldMap.setLastOperation("select realmAdmin");
				result = oldMap;
			}
		} else if (oldMap.getStatus().equals("standard")) {
			if (newApproverHistorys.size() == 0) {
				oldMap.setLastOperation("select user");
				result = oldMap;
			} else {

				if (oldMap.getApproverIds().contains(user.getId())) {
					if (newApproverHistorys.size() > 0) {
						if (oldApproverHistorys.size() > 0) {
							for (ApproverHistory oldApproverHistory : oldApproverHistorys) {
								if (oldApproverHistory.getStatus().equals("standard")) {
									approverHistoryTemp.remove(oldApproverHistory);
								}
							}
						}
						for (ApproverHistory approverHistory : newApproverHistorys) {
							approverHistory.setStatus("standard");
							approverHistoryTemp.add(approverHistory);
							approvers.append(approverHistory.getApprover()).append(",");
							approverIds.append(approverHistory.getApproverId()).append(",");
						}
					}
					approvers.setLength(approvers.length() - 1);
					approverIds.setLength(approverIds.length() - 1);
					oldMap.setApproverHistorys(approverHistoryTemp);
					oldMap.setApprovers(approvers.toString());
					oldMap.setApproverIds(approverIds.toString());
					if (!StringUtils.isBlank(newMap.getContent())) {
						oldMap.setContent(newMap.getContent());
					}
					result = this.service.submit(oldMap, user, "edit", null);
					flag = true;
				}
				if (!flag) {
					throw new UnauthorizedException("非专委会管理人,无法指定");
				}
			}
		} else if (oldMap.getStatus().equals("edit")) {
			// 根据专委会管理人指定的审批人进行审批
			if (oldMap.getApproverIds().contains(user.getId())) {
				// Moves a map from edit to review. The next approver is the auditor of the first
				// flow history entry whose status is initiate. If no entry has that status, both
				// approver fields become empty strings.
				List<KnowledgeMapFlowHistory> historys = oldMap.getFlowHistorys();
				for (KnowledgeMapFlowHistory history : historys) {
					if (history.getStatus().equals("initiate")) {
						approvers.append(history.getAuditor());
						approverIds.append(history.getAuditorId());
						break;
					}
				}
				oldMap.setApprovers(approvers.toString());
				oldMap.setApproverIds(approverIds.toString());
				if (!StringUtils.isBlank(newMap.getContent())) {
					oldMap.setContent(newMap.getContent());
				}
				result = this.service.submit(oldMap, user, "review", null);
				flag = true;
			}
			if (!flag) {
				throw new UnauthorizedException("非专委会管理员设定的编辑人,无法编辑");
			}
		} else if (oldMap.getStatus().equals("review")) {
			// 审核通过，交由发起阶段的审批人
			if (oldMap.getApproverIds().contains(user.getId())) {
				// Moves a map from review to pass. The approvers become every approver history
				// still marked initiate, which are the approvers chosen when the map left the
				// initiate stage.
				for (ApproverHistory approverHistory : oldApproverHistorys) {
					if (approverHistory.getStatus().equals("initiate")) {
						approvers.append(approverHistory.getApprover() + ",");
						approverIds.append(approverHistory.getApproverId() + ",");
					}
				}
				// Math.max holds the length at zero when no history is marked initiate, so both
				// fields become empty strings instead of setLength throwing.
				approvers.setLength(Math.max(approvers.length() - 1, 0));
				approverIds.setLength(Math.max(approverIds.length() - 1, 0));
				oldMap.setApprovers(approvers.toString());
				oldMap.setApproverIds(approverIds.toString());
				if (!StringUtils.isBlank(newMap.getContent())) {
					oldMap.setContent(newMap.getContent());
				}
				result = this.service.submit(oldMap, user, "pass", null);
				flag = true;
			}
			if (!flag) {
				throw new UnauthorizedException("非该创建的企业知识管理员，无法编辑");
			}
		} else if (oldMap.getStatus().equals("pass")) {
			// 审批人发布知识地图，并通知领域订阅
			if (oldMap.getApproverIds().contains(user.getId())) {
				// Moves a map from pass to release. The releasing user becomes the sole approver.
				// After submit returns, realm subscribers are notified using the id and realm id
				// of the returned map.
				oldMap.setApprovers(user.getName());
				oldMap.setApproverIds(user.getId());
				if (!StringUtils.isBlank(newMap.getContent())) {
					oldMap.setContent(newMap.getContent());
				}
				result = this.service.submit(oldMap, user, "release", null);
				this.noticeService.createByRealm(result.getId(), result.getKnowledgeReamlId());
				flag = true;
			}
			flag = false;
			if (flag != false) {
				throw new UnauthorizedException("非企业知识管理员指定的专委会管理员，无法编辑");
			}
		}
		// For a map already in release, or any status not matched above, result stays null and is
		// wrapped as is.
		return success("ok", result);
	}

	/**
	 * 回退知识地图
	 */
	@PutMapping(path = "/maps/{mapId}/rollback", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource updateKnowledgeMapRollback(@PathVariable String mapId, @RequestBody KnowledgeMap newMap) throws Exception {

		// Any current approver or any administrator may roll back a map.
		KmsUser user = getUser();
		KnowledgeMap map = this.service.find(mapId);
		if (!isApproverOrAdmin(map, user)) {
			throw new UnauthorizedException("不是该知识地图的处理人或企业知识管理员，无法回退");
		}
		// The remark is read from the first flow history entry of the request body, so the body
		// must carry at least one entry or get(0) throws.
		String remark = newMap.getFlowHistorys().get(0).getRemark();

		KnowledgeMap result = null;
		// pass and review fall back to edit, edit to standard, and standard to initiate. For
		// initiate or release no service call is made and null is returned.
		if (map.getStatus().equals("pass")) {
			result = this.service.rollback(map, user, "edit", remark);
		} else if (map.getStatus().equals("review")) {
			result = this.service.rollback(map, user, "edit", remark);
		} else if (map.getStatus().equals("edit")) {
			result = this.service.rollback(map, user, "standard", remark);
		} else if (map.getStatus().equals("standard")) {
			result = this.service.rollback(map, user, "initiate", remark);
		}
		return success("ok", result);
	}

	/**
	 * 退回至维护中
	 */
	@PutMapping(path = "/maps/{mapId}/maintenance", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource updateMaintenance(@PathVariable String mapId) throws Exception {

		KmsUser user = getUser();

		KnowledgeMap map = this.service.find(mapId);
		if (!isApproverOrAdmin(map, user)) {
			throw new UnauthorizedException("不是该知识地图的处理人或企业知识管理员，无法退回");
		}
		// Unlike the rollback endpoint, this sends the map straight to initiate from any status,
		// with no remark.
		KnowledgeMap result = this.service.rollback(map, user, "initiate", null);
		return success("ok", result);
	}

	/**
	 * 当前处理人 (approverIds) 或企业知识管理员
	 */
	private boolean isApproverOrAdmin(KnowledgeMap map, KmsUser user) throws Exception {
		// A null approverIds skips straight to the role check. A substring match on the
		// comma-joined ids passes without loading any roles.
		if (map.getApproverIds() != null && map.getApproverIds().contains(user.getId())) {
			return true;
		}
		for (Role role : this.roleService.listRolesByUserId(user.getId())) {
			if ("KMSUPERADMINROLEID".equals(role.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 删除知识地图
	 */
	@DeleteMapping(path = "/maps", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteMaps(@RequestBody String[] select) throws Exception {

		KmsUser user = getUser();
		// Every map is checked before any is deleted, so a single map with another creator aborts
		// the whole request and nothing is removed.
		for (String mapId : select) {
			KnowledgeMap map = this.service.find(mapId);
			if (!map.getCreatorId().equals(user.getId())) {
				throw new UnauthorizedException("不是创建知识地图的企业知识管理员，无法删除");
			}
		}
		for (String mapId : select) {
			this.service.delete(mapId);
		}
		return success("ok", true);
	}

	/**
	 * 通过领域id查询领域地图
	 */
	@GetMapping(path = "/realms/{realmId}/maps", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource queryMapsByRealmId(@PathVariable String realmId, @RequestParam String title, @RequestParam String pageNo, @RequestParam String linesPerPage) throws Exception {

		// Blank paging values return an error resource instead of throwing. Non-numeric values
		// still make Integer.valueOf throw NumberFormatException.
		if (StringUtils.isBlank(linesPerPage) || StringUtils.isBlank(pageNo)) {
			return error(new InvalidRequestException("每页显示的条数为空或者现在页数为空"));
		}

		DataPackage<KnowledgeMap> packs = this.service.queryByRealmId(realmId, title, Integer.valueOf(pageNo), Integer.valueOf(linesPerPage));

		return success("ok", packs);
	}

	/**
	 * 查询待审批的知识地图
	 */
	@GetMapping(path = "/maps/{userId}/pending", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource queryPending(@PathVariable String userId, @RequestParam String pageNo, @RequestParam String linesPerPage) throws Exception {

		if (StringUtils.isBlank(linesPerPage) || StringUtils.isBlank(pageNo)) {
			return error(new InvalidRequestException("每页显示的条数为空或者现在页数为空"));
		}

		getUser();
		// Pending maps are looked up for the userId in the path, not for the logged-in user.
		DataPackage<KnowledgeMap> packs = this.service.queryPending(userId, Integer.valueOf(pageNo), Integer.valueOf(linesPerPage));

		return success("ok", packs);
	}

	/**
	 * 查询正在由知识管理员处理的地图
	 */
	@GetMapping(path = "/maps/{userId}/disposing", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public Resource queryCopeMap(@PathVariable String userId, @RequestParam String pageNo, @RequestParam String linesPerPage) throws Exception {

		if (StringUtils.isBlank(linesPerPage) || StringUtils.isBlank(pageNo)) {
			return error(new InvalidRequestException("每页显示的条数为空或者现在页数为空"));
		}

		// Same paging rules as queryPending, and again keyed by the userId in the path.
		DataPackage<KnowledgeMap> packs = this.service.queryCope(userId, Integer.valueOf(pageNo), Integer.valueOf(linesPerPage));

		return success("ok", packs);
	}
}
