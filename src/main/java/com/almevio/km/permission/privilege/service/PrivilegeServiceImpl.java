/*
 * Creates, deletes and evaluates privileges over file objects. A privilege is stored as a main
 * record plus link rows that tie it to one resource, to target users or departments, and to
 * operation ids. create writes those rows through PrivilegeDAO after the main record exists, and
 * delete removes them before it. The access check resolves the resource and follows shared files
 * to their original. It then grants access from the super admin role, then from ownership or team
 * membership of the resource's disk, and only last from stored privilege records.
 */
package com.almevio.km.permission.privilege.service;

import cn.myapps.common.model.role.Role;

import com.almevio.km.common.exception.ForbiddenException;
import com.almevio.km.common.exception.ResourceNotFoundException;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.permission.authorization.model.Authorization;
import com.almevio.km.permission.operation.service.OperationService;
import com.almevio.km.permission.privilege.dao.PrivilegeDAO;
import com.almevio.km.permission.privilege.model.Privilege;
import com.almevio.km.permission.privilege.model.PrivilegeInfo;
import com.almevio.km.permission.privilege.util.PrivilegeUtil;
import com.almevio.km.role.service.RoleService;
import com.almevio.km.tkm.member.model.Member;
import com.almevio.km.tkm.member.service.MemberService;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.tkm.team.service.TeamService;
import com.almevio.km.user.model.KmsUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PrivilegeServiceImpl extends AbstractBaseService implements PrivilegeService {

	@Autowired
	private FileService fileService;

	@Autowired
	private PrivilegeDAO dao;

	@Autowired
	private OperationService operationService;

	@Autowired
	private DiskService diskService;
	@Autowired
	private RoleService roleService;
	@Autowired
	TeamService teamService;
	@Autowired
	MemberService memberService;

	@Override
	public PrivilegeDAO getDao() {
		return dao;
	}

	@Override
	public void create(Privilege privilege, Authorization auth) throws Exception {
		// The main record is saved first because its generated id is what every link row below
		// stores as privilegeId.
		IEntity createPrivilege = super.create(privilege);

		String privilegeId = createPrivilege.getId();
		int scope = auth.getScope();
		// Only user and department scopes produce target rows; for any other scope no target link
		// is written, though the resource and operation links still are. Each target id becomes
		// one row, so targets {u1, u2} give two rows sharing the same privilege id.
		if (scope == Authorization.SCOPE_USER) {
			String[] targetIds = auth.getTargetId();
			List<PrivilegeUserSet> privilegeUserSet = new ArrayList<PrivilegeUserSet>();
			// getTargetId() must not be null here, since iterating a null array throws
			// NullPointerException; an empty array hands the DAO an empty list.
			for (String targetId : targetIds) {
				PrivilegeUserSet userSet = new PrivilegeUserSet();
				userSet.setUserId(targetId);
				userSet.setPrivilegeId(privilegeId);
				privilegeUserSet.add(userSet);
			}
			getDao().createPrivilegeUserSet(privilegeUserSet);
		} else if (scope == Authorization.SCOPE_DEPT) {
			String[] targetIds = auth.getTargetId();
			List<PrivilegeDeptSet> privilegeDeptSet = new ArrayList<PrivilegeDeptSet>();
			for (String targetId : targetIds) {
				PrivilegeDeptSet deptSet = new PrivilegeDeptSet();
				deptSet.setDeptId(targetId);
				deptSet.setPrivilegeId(privilegeId);
				privilegeDeptSet.add(deptSet);
			}
			getDao().createPrivilegeDeptSet(privilegeDeptSet);
		}

		// Exactly one resource link is written per privilege, whatever the scope.
		PrivilegeResourceSet resourceSet = new PrivilegeResourceSet();
		resourceSet.setResourceId(auth.getResourceId());
		resourceSet.setPrivilegeId(privilegeId);
		resourceSet.setResourceType(auth.getResourceType());
		getDao().createPrivilegeResourceSet(resourceSet);

		// Each operation id becomes one operation link, and the same null and empty rules as for
		// targets apply.
		String[] operations = auth.getOperations();
		List<PrivilegeOperationSet> privilegeOperationSet = new ArrayList<PrivilegeOperationSet>();
		for (String operation : operations) {
			PrivilegeOperationSet operationSet = new PrivilegeOperationSet();
			operationSet.setOperationId(operation);
			operationSet.setPrivilegeId(privilegeId);
			privilegeOperationSet.add(operationSet);
		}
		getDao().createPrivilegeOperationSet(privilegeOperationSet);

	}

	@Override
	public void delete(String pk) throws Exception {
		// Link rows are removed before the main record, so none is left carrying a privilege id
		// that no longer exists.
		getDao().deletePrivilegeResourceSetByCasecade(pk);
		getDao().deletePrivilegeOperationSetByCasecade(pk);
		getDao().deletePrivilegeUserSetByCasecade(pk);
		getDao().deletePrivilegeDeptSetByCasecade(pk);
		super.delete(pk);
	}

	@Override
	public Privilege findPrivilegeByAuthId(String authId) throws Exception {

		return getDao().findPrivilegeByAuthId(authId);
	}

	@Override
	public boolean isPrivilegedByResourceIdAndUserIdAndOperation(String resourceId, String operationCode,
			KmsUser user) throws ForbiddenException, Exception {

		// The lookup and both not-found errors come before any role or disk check, so a missing
		// resource fails even for a super admin.
		FileObject resource = fileService.findByFileObjectId(resourceId);

		if (resource == null) {
			throw new ResourceNotFoundException("资源未找到");
		}
		if (!resource.isFolder()) {
			FileEntity file = (FileEntity) resource;
			int originType = file.getOriginType();
			// a file of origin type 2 is checked against its original
			if (originType == FileEntity.ORIGIN_TYPE_SHARED) {
				// From here on the original replaces the shared copy, so the original's disk and
				// privilege records decide access.
				resource = fileService.findByFileObjectId(file.getOriginId());
				if (resource == null) {
					throw new ResourceNotFoundException("资源未找到");
				}
			}
		}
		boolean hasPrivileged = false;
		// Roles are keyed by id only to test for the super admin id; a role listed twice just
		// overwrites the same entry.
		List<Role> roles = roleService.listRolesByUserId(user.getId());
		Map<String, Role> roleMap = new HashMap<String, Role>();
		for (Role role : roles) {
			roleMap.put(role.getId(), role);
		}

		if (roleMap.containsKey("KMSUPERADMINROLEID")) {
			hasPrivileged = true;
		}

		// A disk has one type, so at most one of the type 1, 2 and 8 branches below can grant
		// access.
		if (!hasPrivileged) {

			String diskId = resource.getDiskId();
			Disk disk = (Disk) diskService.find(diskId);
			int diskType = disk.getType();
			// Example: a user whose default department is D1 gets any operation on any resource of
			// a type 1 disk owned by D1, without any privilege records being read.
			if ((diskType == 1) && (user.getDefaultDepartment().equals(disk.getOwnerId()))) {
				hasPrivileged = true;
			}
			// For type 2 the disk owner id is used as a team id. The team creator and any listed
			// member are granted access; otherwise the team service decides for this resource and
			// operation.
			if (diskType == 2) {
				Team team = (Team) teamService.find(disk.getOwnerId());
				if (user.getId().equals(team.getCreatorId())) {
					hasPrivileged = true;
				} else {
					List<Member> members = memberService.listMembersByTeamId(disk.getOwnerId());
					for (Member member : members) {
						if (member.getUserId().equals(user.getId())) {
							hasPrivileged = true;
							break;
						}
					}
				}

				if (!hasPrivileged) {
					hasPrivileged = teamService.isPrivilegeByTeamResourceIdAndUserIdAndOperation(resource.getId(),
							operationCode, user);
				}
			}
			// Type 8 grants access when the disk owner id equals the user's own id.
			if (diskType == 8 && (disk.getOwnerId().equals(user.getId()))) {
				hasPrivileged = true;
			}
		}

		// Stored privileges are the last resort: records are fetched for the resource, the user's
		// default department and the user id, and PrivilegeUtil decides whether they cover
		// operationCode.
		if (!hasPrivileged) {
			List<PrivilegeInfo> list = getDao().getPrivilegeInfoByResourceIdAndDeptIdAndUserId(resource,
					user.getDefaultDepartment(), user.getId());
			hasPrivileged = PrivilegeUtil.hasPrivilegeByResourceAndCode(resource, list, operationCode);
		}
		return hasPrivileged;
	}

	@Override
	public String[] getOperationsByResourceIdAndUserId(String resourceId, String userId) throws Exception {
		// Unlike the access check, this neither rejects an unknown id nor follows a shared file to
		// its original; the lookup result goes to the DAO as returned.
		FileObject resource = fileService.findByFileObjectId(resourceId);
		return getDao().getOperationsByResourceIdAndUserId(resource, userId);
	}

	@Override
	public List<PrivilegeInfo> getPrivilegeInfoByResourceIdAndDeptIdAndUserId(FileObject resource, String deptId,
			String userId) throws Exception {
		return getDao().getPrivilegeInfoByResourceIdAndDeptIdAndUserId(resource, deptId,
				userId);
	}

	/**
	 * These are inner, not static, classes, so each instance is tied to an enclosing
	 * PrivilegeServiceImpl, which create supplies implicitly; code elsewhere would need an outer
	 * instance to build one.
	 */
	public class PrivilegeUserSet {
		private String userId;
		private String privilegeId;

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getPrivilegeId() {
			return privilegeId;
		}

		public void setPrivilegeId(String privilegeId) {
			this.privilegeId = privilegeId;
		}
	}

	public class PrivilegeDeptSet {
		private String deptId;
		private String privilegeId;

		public String getDeptId() {
			return deptId;
		}

		public void setDeptId(String deptId) {
			this.deptId = deptId;
		}

		public String getPrivilegeId() {
			return privilegeId;
		}

		public void setPrivilegeId(String privilegeId) {
			this.privilegeId = privilegeId;
		}
	}

	/**
	 * resourceType is copied from the authorization's resource type and sent together with the
	 * resource id.
	 */
	public class PrivilegeResourceSet {
		private int resourceType;
		private String resourceId;
		private String privilegeId;

		public int getResourceType() {
			return resourceType;
		}

		public void setResourceType(int resourceType) {
			this.resourceType = resourceType;
		}

		public String getResourceId() {
			return resourceId;
		}

		public void setResourceId(String resourceId) {
			this.resourceId = resourceId;
		}

		public String getPrivilegeId() {
			return privilegeId;
		}

		public void setPrivilegeId(String privilegeId) {
			this.privilegeId = privilegeId;
		}
	}

	public class PrivilegeOperationSet {
		private String operationId;
		private String privilegeId;

		public String getOperationId() {
			return operationId;
		}

		public void setOperationId(String operationId) {
			this.operationId = operationId;
		}

		public String getPrivilegeId() {
			return privilegeId;
		}

		public void setPrivilegeId(String privilegeId) {
			this.privilegeId = privilegeId;
		}
	}
}
