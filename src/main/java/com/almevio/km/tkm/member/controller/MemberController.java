/*
 * Serves the member list of one team as JSON, looking members up through MemberService by the team
 * id taken from the URL path.
 */
package com.almevio.km.tkm.member.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.tkm.member.model.Member;
import com.almevio.km.tkm.member.service.MemberService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * 计划成员控制层代码
 * 
 * 
 */
@RestController
@RequestMapping(path="/api/kms")
public class MemberController extends AbstractBaseController {
	@Autowired
	private MemberService memberService;

	@GetMapping(path="/teams/{teamId}/members", produces = "application/json;charset=UTF-8") 
	@ResponseStatus(HttpStatus.OK)
	public Resource getMembers(@PathVariable String teamId) throws Exception {
		// The team id is passed as given; whatever list the service returns, including an empty
		// one, is wrapped in the base controller's success response with the message "ok", and
		// exceptions propagate to the caller.
		List<Member> members = this.memberService.listMembersByTeamId(teamId);
		return this.success("ok", members);
	
	}
}
