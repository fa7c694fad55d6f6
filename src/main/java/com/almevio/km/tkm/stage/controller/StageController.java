/*
 * Exposes stage and stage-comment endpoints under /api/kms, and each one wraps its reply with
 * success("ok", ...). Reads, creation, deletion and comments go straight to StageService, with the
 * current user from getUser() passed on create, delete and comment calls. Only the update endpoint
 * checks permissions itself. It uses TeamService to find the stage's team and MemberService for
 * the team-admin lookup.
 */
package com.almevio.km.tkm.stage.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.tkm.member.service.MemberService;
import com.almevio.km.tkm.stage.model.Comment;
import com.almevio.km.tkm.stage.model.Stage;
import com.almevio.km.tkm.stage.service.StageService;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.tkm.team.service.TeamService;
import com.almevio.km.user.model.KmsUser;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/kms")
public class StageController extends AbstractBaseController {
	
	@Autowired
	private StageService stageService;
	
	@Autowired
	private TeamService teamService;
	
	@Autowired
	private MemberService memberService;
	
	@GetMapping(path = "/stages/{stageId}", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getOneStage(@PathVariable String stageId) throws Exception {
		// A blank stageId is rejected before the service lookup runs.
		if(StringUtils.isBlank(stageId)){
			throw new InvalidRequestException("阶段id为空");
		}
		
		Stage stage = (Stage) stageService.find(stageId);
		return success("ok", stage);
	}

	@PostMapping(path = "/stages", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource createStage(@RequestBody Stage stage) throws Exception {
		// The reply returns the same stage object the request bound, so any fields the service
		// sets on it appear in the response.
		stageService.create(stage,getUser());
		return success("ok", stage);
	}
	
	@DeleteMapping(path = "/stages", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteStage(@RequestBody String[] select) throws Exception {
		KmsUser user = getUser();
		stageService.delete(select, user);
		return success("ok",true);
	}

	@PostMapping(path = "/stages/{stageId}/comments", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource createStageComment(@PathVariable String stageId,
	@RequestBody Comment comment) throws Exception {
		// The service receives the stage id, the comment and the current user. The reply carries
		// only true, not the stored comment.
		stageService.createComment(stageId, comment,getUser());
		return success("ok",true);
	}
	
	@DeleteMapping(path = "/stages/{stageId}/comments/{commentId}", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteStageComment(@PathVariable String stageId,@PathVariable String commentId) throws Exception {
		stageService.deleteComment(stageId, commentId,getUser());
		return success("ok",true);
	}
	
	@GetMapping(path = "/teams/{teamId}/stages", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getStages(@PathVariable String teamId) throws Exception {
		// The teamId from the path is passed through as given, with no blank check, unlike
		// getOneStage.
		List<Stage> stages = stageService.listStagesByTeamId(teamId);
		return success("ok", stages);
	}
	
	@PutMapping(path = "/stages", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource updateStages(@RequestBody Stage stage) throws Exception {
		// Loads the stored stage and its team first, so the permission check uses the persisted
		// teamId rather than anything in the request body.
		Stage entity = (Stage) stageService.find(stage.getId());
		KmsUser user = getUser();
		Team team = (Team) teamService.find(entity.getTeamId());
		// Access is granted if any of three tests holds, checked in order with short-circuiting:
		// the user's level equals 100, the user created the team, or MemberService reports the
		// user as admin of that team. For example, a level-100 user passes without the member
		// query running.
		if (!(user.getLevel() == 100 || team.getCreatorId().equals(user.getId()) || memberService.isTeamAdmin(team.getId(), user.getId()))) {
			throw new UnauthorizedException("没有修改[" + entity.getName() + "]的阶段权限");
		}
		// Only name and orderNo are copied onto the stored entity, so other fields in the request
		// body, such as teamId, cannot be changed through this endpoint.
		entity.setName(stage.getName());
		entity.setOrderNo(stage.getOrderNo());
		
		// The value returned by update replaces entity, and that returned value is what the
		// response carries.
		entity = (Stage) stageService.update(entity);
		return success("ok", entity);
	}
}
