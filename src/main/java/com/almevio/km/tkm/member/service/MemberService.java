/*
 * Service contract for members that adds team and user listings and the team-admin check to the
 * IService operations on Member.
 */
package com.almevio.km.tkm.member.service;

import com.almevio.km.common.service.IService;
import com.almevio.km.tkm.member.model.Member;

import java.util.List;

public interface MemberService extends IService<Member>{
	
	List<Member> listMembersByTeamId(String id)throws Exception;
	
	boolean isTeamAdmin(String teamId,String userId) throws Exception;

	List<Member> listMembersByUserId(String userId) throws Exception;
}
