/*
 * Implements MemberService by passing each call to the injected MemberDAO, which getDao also hands
 * to AbstractBaseService.
 */
package com.almevio.km.tkm.member.service;

import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.tkm.member.dao.MemberDAO;
import com.almevio.km.tkm.member.model.Member;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MemberServiceImpl extends AbstractBaseService implements MemberService{
	
	@Autowired
	private MemberDAO dao;
	
	@Override
	public MemberDAO getDao() {
		return this.dao;
	}
	
	@Override
	public List<Member> listMembersByTeamId(String id)throws Exception{
		// A blank team id is rejected before any query. isTeamAdmin and listMembersByUserId pass
		// their arguments through unchecked, so a blank teamId there widens the admin check to
		// every team.
		if(StringUtils.isBlank(id)){
			throw new InvalidRequestException("团队id不能为空");
		}
		return dao.listMembersByTeamId(id);
	}
	
	@Override
	public boolean isTeamAdmin(String teamId,String userId) throws Exception{
		return dao.isTeamAdmin(teamId, userId);
	}

	@Override
	public List<Member> listMembersByUserId(String userId) throws Exception {
		return dao.membersByUserId(userId);
	}
}
