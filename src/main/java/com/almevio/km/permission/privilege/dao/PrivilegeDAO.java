/*
 * Declares the persistence operations for privileges: reading privilege info for a resource, a
 * department and a user; writing and removing the link rows that attach a privilege to its
 * resource, users, departments and operations; and finding a privilege by authorization id. The
 * link row types are inner classes of PrivilegeServiceImpl, so that service builds them and passes
 * them in. Its delete removes them by privilege id before the privilege itself. Four older checks
 * remain, marked deprecated.
 */
package com.almevio.km.permission.privilege.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.exception.ForbiddenException;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.permission.privilege.model.Privilege;
import com.almevio.km.permission.privilege.model.PrivilegeInfo;
import com.almevio.km.permission.privilege.service.PrivilegeServiceImpl;

import java.util.List;

public interface PrivilegeDAO extends IDAO {
	/**
	 * 根据资源查询权限
	 * 
	 * @param resource
	 *            资源
	 * @param deptId
	 *            部门ID
	 * @param userId
	 *            用户ID
	 * @return 权限信息列表
	 * @throws Exception
	 */
	public List<PrivilegeInfo> getPrivilegeInfoByResourceIdAndDeptIdAndUserId(FileObject resource,
			String deptId, String userId) throws Exception;

	/**
	 * Writes a single resource link, while the user, department and operation writers each take a
	 * list of rows.
	 */
	public void createPrivilegeResourceSet(PrivilegeServiceImpl.PrivilegeResourceSet privilegeResourceSet)
			throws Exception;

	public void createPrivilegeUserSet(List<PrivilegeServiceImpl.PrivilegeUserSet> privilegeUserSets)
			throws Exception;

	public void createPrivilegeDeptSet(List<PrivilegeServiceImpl.PrivilegeDeptSet> privilegeDeptSets)
			throws Exception;

	public void createPrivilegeOperationSet(List<PrivilegeServiceImpl.PrivilegeOperationSet> privilegeOperationSets)
			throws Exception;

	/**
	 * Each cascade delete is keyed by the privilege id that the link rows carry, not by an id of
	 * the link row itself.
	 */
	public void deletePrivilegeResourceSetByCasecade(String privilegeId) throws Exception;

	public void deletePrivilegeUserSetByCasecade(String privilegeId) throws Exception;

	public void deletePrivilegeDeptSetByCasecade(String privilegeId) throws Exception;

	public void deletePrivilegeOperationSetByCasecade(String privilegeId) throws Exception;

	public Privilege findPrivilegeByAuthId(String authId) throws Exception;

	/**
	 * Deprecated; the service's access check now reads privilege info through
	 * getPrivilegeInfoByResourceIdAndDeptIdAndUserId and evaluates it itself.
	 */
	@Deprecated
	public boolean isPrivilegedByResourceAndUserIdAndOperationCode(FileObject resource, String userId,
			String operationCode) throws ForbiddenException, Exception;

	@Deprecated
	public boolean isPrivilegedByResourceAndDeptIdAndOperationCode(FileObject resource, String deptId,
			String operationCode) throws ForbiddenException, Exception;

	@Deprecated
	public String[] getOperationsByResourceIdAndUserId(FileObject resource, String userId) throws Exception;

	@Deprecated
	public String[] getOperationsByResourceIdAndDeptId(FileObject resource, String deptId) throws Exception;

}
