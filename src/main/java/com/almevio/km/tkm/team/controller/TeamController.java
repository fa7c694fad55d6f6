/*
 * Exposes REST endpoints under /api/kms for creating, updating, renaming, deleting, listing and
 * reading teams, plus one endpoint that reports which system modules are enabled for the caller's
 * domain. Handlers that need the logged-in user take it from the inherited getUser, then pass
 * request values to TeamService and, where needed, to the member, stage, subscription and user
 * services. Results are wrapped with the inherited success or error helpers. Request strings such
 * as times, page numbers and flags are converted here before the service call, so malformed
 * numbers fail in the controller.
 */
package com.almevio.km.tkm.team.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.exception.ResourceNotFoundException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.utils.JsonUtil;
import com.almevio.km.common.utils.StringUtil;
import com.almevio.km.sub.subscription.service.SubscriptionService;
import com.almevio.km.tkm.member.service.MemberService;
import com.almevio.km.tkm.stage.service.StageService;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.tkm.team.service.TeamService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;
import com.almevio.login.model.Domain;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = { "/api/kms" })
public class TeamController extends AbstractBaseController {

	@Autowired
	private TeamService teamService;

	@Autowired
	private SubscriptionService subscriptionService;

	@Autowired
	private StageService stageService;

	@Autowired
	private MemberService memberService;

	@Autowired
	private UserService userService;

	/**
	 * 保存团队
	 * 
	 * @param team
	 * @return
	 * @throws Exception
	 */
	@PostMapping(path = "/teams", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource createTeam(@RequestBody Team team) throws Exception {
		// A null body gets an error resource rather than an exception; otherwise the creator
		// fields come from the logged-in user and overwrite whatever the request body held.
		if (team == null)
			return error(new InvalidRequestException("团队数据为空"));
		// 设置创建者和创建者ID
		team.setCreator(getUser().getName());
		team.setCreatorId(getUser().getId());
		// The same team object, as the service left it, is returned to the client.
		teamService.create(team);
		return success("ok", team);
	}

	/**
	 * 修改团队
	 * 
	 * @param team
	 * @param teamId
	 * @return
	 * @throws Exception
	 */
	@PutMapping(path = "/teams/{teamId}", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource updateTeam(@RequestBody Team team, @PathVariable String teamId) throws Exception {
		// A blank path id is rejected the same way as a null body.
		if (team == null || StringUtils.isBlank(teamId))
			return error(new InvalidRequestException("团队为空"));

		// The path id only fills in a missing body id; when the body carries its own non-blank id,
		// that id is the one passed to update, even if it differs from the path.
		if (StringUtils.isBlank(team.getId()))
			team.setId(teamId);
		teamService.update(team);
		return success("ok", team);
	}

	/**
	 * 修改团队名称
	 * 
	 * @param teamName
	 *            要修改的团队名称
	 * @param teamId
	 * @return
	 * @throws Exception
	 */
	@PutMapping(path = "/teams/{teamId}/name", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource updateTeamName(@RequestParam String teamName, @PathVariable String teamId) throws Exception {
		// Only a non-blank name leads to the load and update; a blank name falls through to the
		// null return below.
		if (!StringUtil.isBlank(teamName)) {
			Team team = (Team) teamService.find(teamId);
			team.setName(teamName);
			// Members and stages are fetched by team id and set on the loaded team before it goes
			// to update, so the object handed to the service carries them along with the new name.
			team.setMembers(memberService.listMembersByTeamId(teamId));
			team.setStages(stageService.listStagesByTeamId(teamId));
			team = (Team) teamService.update(team);
			return success("ok", team);
		}
		return null;
	}

	/**
	 * 删除团队
	 * 
	 * @param select
	 * @return
	 * @throws Exception
	 */
	@DeleteMapping(path = "/teams", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteTeams(@RequestBody String[] select) throws Exception {
		// The whole id array is passed to the service together with the current user; the response
		// is true whenever the service returns without throwing.
		KmsUser user = getUser();
		teamService.delete(select, user);
		return success("ok", true);
	}

	/**
	 * 分页查询团队
	 * 
	 * @param isMyTeams
	 *            是否是我的团队true只返回我的团队，false是所有团队
	 * @param serialNumber
	 *            团队流水号
	 * @param creator
	 *            团队创建者
	 * @param departmentId
	 *            部门ID
	 * @param teamName
	 *            团队名称
	 * @param beginTime
	 *            开始时间
	 * @param endTime
	 *            结束时间
	 * @param pageNo
	 *            当前页数（大于0）
	 * @param linesPerPage
	 *            每页显示的条数
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/teams", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getTeams(@RequestParam String isMyTeams, @RequestParam(required = false) String serialNumber,
			@RequestParam(required = false) String creator, @RequestParam(required = false) String departmentId,
			@RequestParam(required = false) String teamName, @RequestParam(required = false) String beginTime,
			@RequestParam(required = false) String endTime, @RequestParam String linesPerPage,
			@RequestParam String pageNo) throws Exception {
		if (StringUtils.isBlank(linesPerPage) || StringUtils.isBlank(pageNo))
			return error(new InvalidRequestException("每页显示的条数为空或者现在页数为空"));

		Date beginDate = null;
		Date endDate = null;
		// Times arrive as epoch milliseconds, and the date filter applies only when both are
		// present, so a lone beginTime or endTime is ignored and both dates stay null; for example
		// beginTime=1000000000 becomes a Date 1,000,000 seconds after the epoch.
		if (!StringUtils.isBlank(beginTime) && !StringUtils.isBlank(endTime)) {
			beginDate = new Date(Long.valueOf(beginTime));
			endDate = new Date(Long.valueOf(endTime));
		}
		// Boolean.valueOf yields true only for the text true in any letter case, so any other
		// isMyTeams value lists all teams; Integer.valueOf throws NumberFormatException for
		// non-numeric page values.
		DataPackage<Team> dataPackage = teamService.queryTeams(serialNumber, creator, departmentId, teamName,
				beginDate, endDate, getUser().getId(), Boolean.valueOf(isMyTeams), Integer.valueOf(linesPerPage),
				Integer.valueOf(pageNo));
		return success("ok", dataPackage);
	}

	/**
	 * 获取所有我的团队
	 * 
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/myTeams", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getMyTeams() throws Exception {
		List<Team> teams = teamService.listMyTeams(getUser().getId());
		return success("ok", teams);
	}

	/**
	 * 生成团队的流水号
	 * 
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/teams/serialNumber", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getTeamSerialNumber() throws Exception {
		String serialNumber = teamService.buildSeriaNumber();
		return success("ok", serialNumber);
	}

	/**
	 * 获取当前团队
	 * 
	 * @param teamId
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/teams/{teamId}", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getTeam(@PathVariable String teamId) throws Exception {
		Team team = (Team) this.teamService.find(teamId);
		// A missing team is thrown as ResourceNotFoundException here, instead of being returned
		// through error as in the other handlers.
		if (team == null)
			throw new ResourceNotFoundException("未查询到指定团队");
		KmsUser user = getUser();
		// The subscription flag is worked out for the calling user on each request and set on the
		// returned team.
		boolean isSubscription = this.subscriptionService.isSubscription(teamId, user);
		team.setSubscription(isSubscription);
		return success("ok", team);
	}
	
	/**
	 * 获取系统企业领域模块配置
	 * 
	 * @return
	 */
	@GetMapping(path = "/realmAndTeam", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public String doGetKMTeamAndRealm() {
		// Maps each module config's app id to its enabled flag; a later entry with the same app id
		// overwrites an earlier one.
		Map<String, Object> maps = new HashMap<>();
		try {
			KmsUser user = getUser();
			Domain domain = this.userService.getDomainByid(user.getDomainid());

			for (Domain.SystemModuleConfig conf : domain.getSystemModuleConfigJson()) {
				maps.put(conf.getAppId(), conf.isEnable());
			}

		} catch (Exception e) {
			// Any failure while reading the user, domain or configs is printed and swallowed,
			// leaving the map with whatever entries were added before it.
			e.printStackTrace();
		}
		// The endpoint returns a JSON string directly instead of a Resource, and if serialization
		// fails the response body is the empty string.
		String json = "";
		try {
			json = JsonUtil.bean2Json(maps);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return json;
	}
}
