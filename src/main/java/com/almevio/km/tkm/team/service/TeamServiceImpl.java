/*
 * Implements team persistence on top of the base service and keeps each team tied to a disk, its
 * members, stages and subscriptions. Creating a team first creates a type-2 disk and reuses the
 * disk's id as the team id. The file permission check depends on this when it looks up a team by a
 * file's disk id. Updates keep creator, date and disk from the stored row and replace all members,
 * while deletes remove dependents before the team row.
 */
package com.almevio.km.tkm.team.service;

import cn.myapps.common.model.role.Role;

import com.almevio.km.common.exception.ResourceNotFoundException;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.role.service.RoleService;
import com.almevio.km.sub.notice.model.SubscriptionNotice;
import com.almevio.km.sub.notice.service.SubscriptionNoticeService;
import com.almevio.km.sub.subscription.model.Subscription;
import com.almevio.km.sub.subscription.service.SubscriptionService;
import com.almevio.km.tkm.member.model.Member;
import com.almevio.km.tkm.member.service.MemberService;
import com.almevio.km.tkm.stage.model.Stage;
import com.almevio.km.tkm.stage.service.StageService;
import com.almevio.km.tkm.team.dao.TeamDAO;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TeamServiceImpl extends AbstractBaseService implements TeamService, ApplicationContextAware {

	@Autowired
	private TeamDAO dao;
	
	/**
	 * Spring supplies this through setApplicationContext, and every call to another service
	 * fetches its bean here.
	 */
	private ApplicationContext applicationContext;
	
	@Override
	public TeamDAO getDao() {
		return this.dao;
	}
	
	@Transactional
	@Override
	public IEntity update(IEntity entity) throws Exception {
		Team team = (Team)entity;
		// The stored row is the source for creator, creation date and disk id, so any values the
		// caller sends for these fields are overwritten.
		Team teamTemp = (Team)find(team.getId());
		team.setCreatorId(teamTemp.getCreatorId());
		team.setCreator(teamTemp.getCreator());
		team.setCreateDate(teamTemp.getCreateDate());
		team.setDiskId(teamTemp.getDiskId());
		//修改了名称,同步修改订阅管理中的订阅名称
		if(!team.getName().equals(teamTemp.getName())){
			// For each subscription on this team, the subscription and every notice for the team
			// get the new name; the notice loop runs once per subscription.
			for(Subscription sub : applicationContext.getBean(SubscriptionService.class).listByContentId(team.getId())){
				sub.setContentName(team.getName());
				applicationContext.getBean(SubscriptionService.class).update(sub);
				//更新订阅列表
				List<SubscriptionNotice> notices = applicationContext.getBean(SubscriptionNoticeService.class).ListSubscriptionNoticByContentId(team.getId());
				for(SubscriptionNotice notice : notices){
					notice.setContentName(team.getName());
					applicationContext.getBean(SubscriptionNoticeService.class).update(notice);
				}
			}
		}
		//删除修改之前所有成员
		List<Member> oldMemberList = applicationContext.getBean(MemberService.class).listMembersByTeamId(team.getId());
		// Members are replaced wholesale: every stored member is deleted before the incoming list
		// is created.
		for (Member member : oldMemberList) {
			applicationContext.getBean(MemberService.class).delete(member.getId());
		}
		//成员
		List<Member> newMemberList = team.getMembers();
		// Unlike create, this loop does not set teamId, so incoming members must already carry it.
		for (Member member : newMemberList) {
			applicationContext.getBean(MemberService.class).create(member);
		}
		return super.update(team);
	}

	@Transactional
	@Override
	public void delete(String pk) throws Exception {
		// A missing id raises NullPointerException here, whereas delete(String, KmsUser) skips
		// missing ids before reaching this method.
		Team team = (Team) this.find(pk);
		if (team == null) {
			throw new NullPointerException();
		}

		// 环节
		List<Stage> stages = team.getStages();
		// Dependents go first and the team row last (super.delete), so the team can still be read
		// while its stages, disk, members and subscriptions are looked up by its id.
		for (Stage stage : stages) {
			applicationContext.getBean(StageService.class).delete(stage.getId());
		}

		// 资料库
		applicationContext.getBean(DiskService.class).delete(team.getDiskId());

		// 成员
		List<Member> members = team.getMembers();
		for (Member member : members) {
			applicationContext.getBean(MemberService.class).delete(member.getId());
		}
		
		// 资料库
		applicationContext.getBean(DiskService.class).delete(team.getDiskId());
		
		// 订阅
		for (Subscription subscription : applicationContext.getBean(SubscriptionService.class).listByContentId(team.getId())) {
			applicationContext.getBean(SubscriptionService.class).delete(subscription.getId());
		}
		super.delete(pk);
	}
	
	@Transactional
	@Override
	public IEntity create(IEntity entity) throws Exception {
		Team team = (Team) entity;
		// Only a blank serial number is replaced; a serial number supplied by the caller is kept
		// as is.
		if (StringUtil.isBlank(team.getSerialNumber())) { // 没流水号时生成流水号
			team.setSerialNumber(this.buildSeriaNumber());
		}

		Disk disk = new Disk();
		disk.setName(team.getName());
		// team disk
		disk.setType(2);
		disk.setOrderNo(0);
		applicationContext.getBean(DiskService.class).create(disk);
		
		team.setDiskId(disk.getId());
		team.setCreateDate(new Date());
		team.setId(disk.getId());
		// The owner can be set only once the disk id is known, hence the second save via update.
		disk.setOwnerId(team.getId());
		applicationContext.getBean(DiskService.class).update(disk);

		List<Member> members = team.getMembers();
		if (!members.isEmpty()) {
			for(Member m: members) {
				// Each new member is linked to the team id, which equals the disk id, before it is
				// created.
				m.setTeamId(team.getId());
				applicationContext.getBean(MemberService.class).create(m);
			}
		}
		return super.create(team);
	}
	
	@Override
	public String buildSeriaNumber() throws Exception {
		// Joins the eight-digit date with a suffix of at least three digits taken from the DAO
		// count for that date: 7 gives "007", 42 gives "042", 123 stays "123" and 1000 stays
		// "1000".
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String date = format.format(new Date());
		String suffix = "";
		
		int count = dao.countBySerialNumber(date);
		if (count < 10) {
			suffix = "00" + count;
		} else if (count >= 10 && count < 100) {
			suffix = "0" + count;
		} else {
			suffix = String.valueOf(count);
		}
		
		return  format.format(new Date()) + suffix;
	}
	
	@Override
	public DataPackage<Team> queryTeams(String serialNumber, String creator, String department, String name,
			Date beginTime, Date endTime, String userId, boolean isMyTeams, int linesPerPage, int pageNo) throws Exception {
		return dao.queryTeams(serialNumber, creator, department, name, beginTime, endTime, userId, isMyTeams, linesPerPage, pageNo);
	}

	@Transactional
	@Override
	public void delete(String[] teamIds, KmsUser user) throws Exception {
		for (int i = 0; i < teamIds.length; i++) {
			delete(teamIds[i], user);
		}
	}
	
	@Transactional
	@Override
	public void delete(String teamId, KmsUser user) throws Exception {
		// A team that is not found is skipped without error, so batch deletes pass over unknown
		// ids.
		Team team = (Team) this.find(teamId);
		
		if (team != null) {
			List<String> levels = new ArrayList<String>();
			// Role ids are collected so the fixed super-admin role id can be matched; the creator
			// and admins of this team may also delete.
			List<Role> roles = applicationContext.getBean(RoleService.class).listRolesByUserId(user.getId());
			for (Role role : roles) {
				levels.add(role.getId());
			}
			if (levels.contains("KMSUPERADMINROLEID")
					|| team.getCreatorId().equals(user.getId())
					|| applicationContext.getBean(MemberService.class).isTeamAdmin(teamId, user.getId())) { //系统管理员 或者 创建人或者管理员
				delete(teamId);
			} else {
				throw new UnauthorizedException("没有删除团队的权限");
			}
		}
	}

	
	@Override
	public List<Team> listMyTeams(String userId) throws Exception {
		return this.dao.listMyTeams(userId);
	}
	
	@Override
	public boolean isPrivilegeByTeamResourceIdAndUserIdAndOperation(String resourceId, String operationCode,
			KmsUser user) throws Exception {
		
		// 1 = download, 2 = preview
		if (String.valueOf(1).equals(operationCode)) {
			// Codes are mapped to the department constants, which equal the company ones, so one
			// value serves both checks; any code other than "1" or "2", including null, returns
			// false.
			operationCode = Team.DEPARTMENT_DOWNLOAD;
		} else if (String.valueOf(2).equals(operationCode)) {
			operationCode = Team.DEPARTMENT_PREVIEW;
		} else {
			return false;
		}
		
		Team team = null;
		FileObject resource = applicationContext.getBean(FileService.class).findByFileObjectId(resourceId);

		if (resource == null) {
			throw new ResourceNotFoundException("资源未找到");
		}
		// The resource's disk id is used as the team id, which works because create gives each
		// team its disk's id.
		team = (Team) this.getDao().find(resource.getDiskId());
		
		KmsUser userByTeamCreator = applicationContext.getBean(UserService.class).find(team.getCreatorId());

		String[] compPermissions = team.getCompPermission();
		// A matching company permission grants access to any user, e.g. compPermission ["preview"]
		// with code "2" returns true whatever the user's department.
		for (String compPermission : compPermissions) {
			if (compPermission.equals(operationCode)) {
				return true;
			}
		}
		
		String[] deptPermissions = team.getDeptPermission();
		// A department permission grants access only when the user's default department equals
		// that of the team creator.
		for (String deptPermission : deptPermissions) {
			if (deptPermission.equals(operationCode) && user.getDefaultDepartment().equals(userByTeamCreator.getDefaultDepartment())) {
				return true;
			}
		}
			
		return false;
}

	@Override
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		// Spring calls this at bean setup because the class implements ApplicationContextAware.
		this.applicationContext = appContext;
	}
}
