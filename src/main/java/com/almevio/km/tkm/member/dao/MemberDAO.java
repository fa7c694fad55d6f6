/*
 * Declares member queries beyond IDAO: listing members by team or by user, and checking whether a
 * user is a team admin.
 */
package com.almevio.km.tkm.member.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.tkm.member.model.Member;

import java.util.List;

public interface MemberDAO extends IDAO{
	
	List<Member> listMembersByTeamId(String teamId);
	
	boolean isTeamAdmin(String teamId,String userId)throws Exception;
	
	List<Member> membersByUserId(String userId)throws Exception;
}
