/*
 * Runs stage operations on top of the stage DAO, tying each stage to a folder and keeping its
 * comments as a JSON string in the COMMENTS column. Creating a stage first creates a folder under
 * the root folder of the team's disk and stores that folder's id; deleting removes the folder,
 * then the row. Adding or removing a comment reads the stage, edits the list from getCommentList,
 * serializes it back with JsonUtil and calls update. Deletes need user level 100, the team creator
 * or a team admin; deleting a comment also admits the super-admin role and the comment's author.
 */
package com.almevio.km.tkm.stage.service;

import cn.myapps.common.model.role.Role;

import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.common.utils.JsonUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.role.service.RoleService;
import com.almevio.km.tkm.member.model.Member;
import com.almevio.km.tkm.member.service.MemberService;
import com.almevio.km.tkm.stage.dao.StageDAO;
import com.almevio.km.tkm.stage.model.Comment;
import com.almevio.km.tkm.stage.model.Stage;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.tkm.team.service.TeamService;
import com.almevio.km.user.model.KmsUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StageServiceImpl extends AbstractBaseService implements StageService ,ApplicationContextAware{
	
	@Autowired
	private StageDAO dao;
	
	@Autowired
	private FolderService folderService;
	
	@Autowired
	private MemberService memberService;
	
	@Autowired
	private RoleService roleService;
	
	/**
	 * Filled by Spring through setApplicationContext and read by getTeamService, so team lookups
	 * depend on it being set first.
	 */
	private ApplicationContext applicationContext;
	
	@Override
	public StageDAO getDao() {
		return dao;
	}
	
	@Override
	@Transactional
	public void delete(String id) throws Exception {
		// Performs no permission check itself; delete(id, user) calls it only after its check
		// passes. The folder is deleted before the stage row.
		Stage stage = (Stage) dao.find(id);
		folderService.delete(stage.getFolderId());
		dao.remove(stage.getId());
	}

	@Override
	@Transactional
	public void createComment(String stageId, Comment comment, KmsUser user) throws Exception {
		if(StringUtils.isBlank(stageId)){
			throw new InvalidRequestException("阶段id为空");
		}
		if(StringUtils.isBlank(comment.getContent())){
			throw new InvalidRequestException("评论为空");
		}
		Stage stage = (Stage) find(stageId);
		List<Comment> comments = stage.getCommentList();
		// A caller-supplied comment id is kept; only a blank one is replaced by a random UUID.
		if(StringUtil.isBlank(comment.getId())){
			comment.setId(UUID.randomUUID().toString());
		}
		// Author fields and date are always overwritten from the current user, whatever the
		// request carried.
		comment.setCreatorId(user.getId());
		comment.setCreator(user.getName());
		comment.setCreateDate(new Date());
		comments.add(comment);
		// The whole list is written back as one JSON string, and update rewrites every column of
		// the stage row.
		stage.setComments(JsonUtil.bean2Json(comments));
		update(stage);
	}

	@Override
	@Transactional
	public void deleteComment(String stageId, String commentId, KmsUser user) throws Exception {
		boolean isSuperAdmin = false;
		if(StringUtils.isBlank(stageId)){
			throw new InvalidRequestException("阶段id为空");
		}
		if(StringUtils.isBlank(commentId)){
			throw new InvalidRequestException("评论id为空");
		}
		Stage stage = (Stage) find(stageId);
		Team team = (Team) getTeamService().find(stage.getTeamId());
		userIdsByMembers(stage.getTeamId());
		List<Role> roles = roleService.listRolesByUserId(user.getId());
		for(Role role : roles){
			// The user counts as super admin if any one role has this id.
			if ("KMSUPERADMINROLEID".equals(role.getId())) {
				isSuperAdmin = true;
			}
		}
		
		Comment po = null;
		List<Comment> comments = stage.getCommentList();
		// The first comment whose id matches is chosen, so with duplicate ids only that one is
		// removed.
		for(Comment comment : comments){
			if(comment.getId().equals(commentId)){
				po = comment;
				break;
			}
		}
		// The four grants are tried left to right and stop at the first that holds, so isTeamAdmin
		// is queried only when the first three fail.
		if(!(isSuperAdmin || user.getId().equals(po.getCreatorId()) || team.getCreatorId().equals(user.getId()) || memberService.isTeamAdmin(stage.getTeamId(), user.getId()))){
			throw new UnauthorizedException("你没有删除评论的权限");
		}
		comments.remove(po);
		stage.setComments(JsonUtil.bean2Json(comments));
		update(stage);
	}

	/**
	 * Collects the user id of each member of the team, in the order the member service returns
	 * them.
	 */
	private List<String> userIdsByMembers(String teamId) throws Exception {
		List<String> userIds = new ArrayList<String>();
		List<Member> members = memberService.listMembersByTeamId(teamId);
		for(Member member : members){
			userIds.add(member.getUserId());
		}
		return userIds;
	}

	@Override
	public List<Stage> listStagesByTeamId(String id) throws Exception {
		// A blank team id is rejected before any query.
		if (StringUtils.isBlank(id)) {
			throw new InvalidRequestException("团队id为空");
		}
		return dao.listStagesByTeamId(id);
	}
	
	@Override
	@Transactional
	public Stage create(Stage stage, KmsUser user) throws Exception {
		if(stage==null){
			throw new InvalidRequestException("阶段为空");
		}
		Team team = (Team) getTeamService().find(stage.getTeamId());
		// The team supplies the disk, and that disk's root folder becomes the parent of the
		// stage's folder.
		FolderEntity root = folderService.findRootFolderByDiskId(team.getDiskId());
		
		FolderEntity folder = new FolderEntity();
		folder.setCreator(user.getName());
		folder.setCreateDate(new Date());
		folder.setDiskId(team.getDiskId());
		folder.setFolderId(root.getId());
		folder.setName(stage.getName());
		folder.setOrderNo(0);
		// The folder is created first so its id can be stored on the stage in the next step.
		folderService.create(folder);
		
		stage.setFolderId(folder.getId());
		// An order of 0 counts as unset and becomes 999, so such a stage lists after stages
		// numbered below 999, e.g. after orders 1 and 5.
		if(stage.getOrderNo()==0){
			stage.setOrderNo(999);
		}
		stage.setCreateDate(new Date());
		return (Stage)super.create(stage);
	}
	@Override
	@Transactional
	public void delete(String[] ids, KmsUser user) throws Exception {
		// Each id gets its own permission check; the first failing id throws and stops the loop.
		for (int i=0; i<ids.length; i++){
			delete(ids[i],user);
		}
	}

	
	@Override
	@Transactional
	public void delete(String id, KmsUser user) throws Exception {
		Stage stage = (Stage) find(id);
		Team team = (Team) getTeamService().find(stage.getTeamId());
		
		// Level 100 bypasses the team checks; otherwise the user must have created the team or be
		// one of its admins.
		if (!(user.getLevel() == 100 || team.getCreatorId().equals(user.getId()) || memberService.isTeamAdmin(team.getId(), user.getId()))) {
			throw new UnauthorizedException("没有删除[" + stage.getName()  + "]的阶段权限");
		}
		delete(id);
	}
	
	private TeamService getTeamService() {
		// TeamService is looked up from the context on each call instead of being injected.
		return this.applicationContext.getBean(TeamService.class);
	}

	@Override
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		this.applicationContext = appContext;
	}
}
