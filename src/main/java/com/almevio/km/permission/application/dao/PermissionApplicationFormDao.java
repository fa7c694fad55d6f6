/*
 * Lists the three paged queries over permission application forms, each taking the user, a
 * department-manager flag and team memberships, on top of the inherited IDAO contract.
 */
package com.almevio.km.permission.application.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.permission.application.model.PermissionApplicationForm;
import com.almevio.km.tkm.member.model.Member;
import com.almevio.km.user.model.KmsUser;

import java.util.List;

public interface PermissionApplicationFormDao extends IDAO {

	public DataPackage<PermissionApplicationForm> queryMyPendingApplicationForms(KmsUser user,boolean isDeparmentManage,List<Member> members,int linesPerPage, int pageNo) throws Exception;
	
	public DataPackage<PermissionApplicationForm> queryMyApplicationForms(KmsUser user,boolean isDeparmentManage,List<Member> members,int linesPerPage, int pageNo) throws Exception;
	
	/**
	 * Returns the forms the user has handled on managed resources together with the user's own
	 * forms.
	 */
	public DataPackage<PermissionApplicationForm> queryMyCopeApplicationForms(KmsUser user,boolean isDeparmentManage,List<Member> members,int linesPerPage, int pageNo) throws Exception;
}
