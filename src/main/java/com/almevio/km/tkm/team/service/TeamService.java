/*
 * Declares the team service contract: paged team search, permission-checked deletion, per-user
 * team listing, serial number generation, and a download/preview permission check for a team's
 * files.
 */
package com.almevio.km.tkm.team.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.user.model.KmsUser;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface TeamService extends IService<Team> {

	DataPackage<Team> queryTeams(String serialNumber, String creator, String department,
			String name, Date beginTime, Date endTime, String userId, boolean isMyTeams, int linesPerPage, int pageNo) throws Exception;
	
	/**
	 * Both delete overloads take the acting user; the implementation lets only the super-admin
	 * role, the team creator or a team admin delete.
	 */
	@Transactional
	void delete(String[] teams, KmsUser user) throws Exception;
	
	@Transactional
	void delete(String teams, KmsUser user) throws Exception;
	
	List<Team> listMyTeams(String userId) throws Exception;
	
	/**
	 * 生成团队流水号
	 */
	String buildSeriaNumber() throws Exception;
	
	/**
	 * 是否有某种权限
	 * @param operationCode 为1下载，为2预览
	 */
	boolean isPrivilegeByTeamResourceIdAndUserIdAndOperation(String resourceId, String operationCode, KmsUser user) throws Exception;
	
}
