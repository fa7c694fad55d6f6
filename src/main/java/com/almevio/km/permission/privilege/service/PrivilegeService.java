/*
 * Service contract for privileges on file objects: creating a privilege from an authorization,
 * finding one by authorization id, and answering for a user whether an operation on a resource is
 * allowed, or which operations are. Resources are passed as ids, except in the privilege info
 * lookup, which takes a FileObject.
 */
package com.almevio.km.permission.privilege.service;

import com.almevio.km.common.exception.ForbiddenException;
import com.almevio.km.common.service.IService;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.permission.authorization.model.Authorization;
import com.almevio.km.permission.privilege.model.Privilege;
import com.almevio.km.permission.privilege.model.PrivilegeInfo;
import com.almevio.km.user.model.KmsUser;

import java.util.List;

public interface PrivilegeService extends IService<Privilege> {
	public void create(Privilege privilege, Authorization auth) throws Exception;

	public Privilege findPrivilegeByAuthId(String authId) throws Exception;

	public boolean isPrivilegedByResourceIdAndUserIdAndOperation(String resource, String operation, KmsUser user)
			throws ForbiddenException, Exception;

	public String[] getOperationsByResourceIdAndUserId(String resouce, String userId) throws Exception;

	public List<PrivilegeInfo> getPrivilegeInfoByResourceIdAndDeptIdAndUserId(FileObject resource,
			String deptId, String userId) throws Exception;

}
