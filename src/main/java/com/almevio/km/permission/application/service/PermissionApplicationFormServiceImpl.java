/*
 * Fills in and acts on permission application forms before handing persistence to the base
 * service. On create it resolves the requested file or folder, following a shared file back to its
 * origin. It then looks up the disk that holds the resource and stamps the owner, resource type,
 * object type and name onto the form. On update, a form with status 1 is first turned into a
 * permanent per-user Authorization and then saved. The three query methods gather the caller's
 * member records and a department-admin flag and pass them to the DAO, while listApproverIds picks
 * team managers or department admins depending on the disk type.
 */
package com.almevio.km.permission.application.service;

import cn.myapps.common.model.role.Role;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.core.file.model.FileEntity;
import com.almevio.km.core.file.model.FileObject;
import com.almevio.km.core.file.service.FileService;
import com.almevio.km.core.folder.model.FolderEntity;
import com.almevio.km.core.folder.service.FolderService;
import com.almevio.km.permission.application.dao.PermissionApplicationFormDao;
import com.almevio.km.permission.application.model.PermissionApplicationForm;
import com.almevio.km.permission.authorization.model.Authorization;
import com.almevio.km.permission.authorization.service.AuthorizationService;
import com.almevio.km.role.service.RoleService;
import com.almevio.km.tkm.member.model.Member;
import com.almevio.km.tkm.member.service.MemberService;
import com.almevio.km.tkm.team.model.Team;
import com.almevio.km.tkm.team.service.TeamService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermissionApplicationFormServiceImpl extends AbstractBaseService implements PermissionApplicationFormService {

    @Autowired
    private PermissionApplicationFormDao dao;

    @Autowired
    private FileService fileService;

    @Autowired
    private DiskService diskService;

    @Autowired
    private MemberService memberService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private FolderService folderService;

    @Autowired
    private UserService userService;

    @Autowired
    private TeamService teamService;

    @Override
    public PermissionApplicationFormDao getDao() {
        return dao;
    }

    @Override
    public IEntity create(IEntity entity) throws Exception {

        // The resource id already on the form is the starting point; every field set below is
        // derived from the file or folder it names.
        PermissionApplicationForm applicationForm = (PermissionApplicationForm) entity;
        FileObject resource = this.fileService.findByFileObjectId(applicationForm.getResourceId());
        int fileObjectType = 0;
        if (resource instanceof FileEntity) {
            FileEntity fileEntity = (FileEntity) resource;
            // A shared copy is swapped for its origin file, so the form and any later grant point
            // at the origin: a shared entry whose origin id is X ends with resourceId X and takes
            // the origin's name and disk.
            if (fileEntity.getOriginType() == FileEntity.ORIGIN_TYPE_SHARED) {
                fileEntity = (FileEntity) this.fileService.find(fileEntity.getOriginId());
                resource = fileEntity;
            }
            fileObjectType = 0;// 文件
        }
        // Anything that is neither a FileEntity nor a FolderEntity keeps fileObjectType 0.
        if (resource instanceof FolderEntity) {
            fileObjectType = 1; // 文件夹
        }

        Disk disk = (Disk) this.diskService.find(resource.getDiskId());

        // Disk type 2 maps to resourceType 1; every other disk type, including 1, leaves it at 0.
        int resourceType = 0;
        if (disk.getType() == 1) {// 个人网盘
            resourceType = 0;
        } else if (disk.getType() == 2) {// 团队网盘
            resourceType = 1;
        }

        // The owner comes from the disk, not from the resource. resourceId is overwritten with the
        // resolved id, which differs from the incoming one only when a shared copy was followed.
        applicationForm.setResourceOwnerId(disk.getOwnerId());
        applicationForm.setResourceType(resourceType);
        applicationForm.setFileObjectType(fileObjectType);
        applicationForm.setResourceName(resource.getName());
        applicationForm.setResourceId(resource.getId());

        // The form is persisted only after all derived fields have been set.
        return super.create(entity);
    }

    @Override
    public DataPackage<PermissionApplicationForm> queryMyPendingApplicationForms(KmsUser kmsUser,
                                                                                 int linesPerPage, int pageNo) throws Exception {
        // Shared preamble of all three queries: load the caller's member records and check whether
        // any role has id KMDEPTADMINROLEID. The loop stops at the first match, so a repeated role
        // changes nothing.
        List<Member> members = this.memberService.listMembersByUserId(kmsUser.getId());
        List<Role> roles = this.roleService.listRolesByUserId(kmsUser.getId());
        boolean isDeparmentManage = false;

        for (Role role : roles) {
            if ("KMDEPTADMINROLEID".equals(role.getId())) {
                isDeparmentManage = true;
                break;
            }
        }

        return dao.queryMyPendingApplicationForms(kmsUser, isDeparmentManage, members, linesPerPage, pageNo);
    }

    @Override
    public DataPackage<PermissionApplicationForm> queryMyApplicationForms(KmsUser kmsUser, int linesPerPage,
                                                                          int pageNo) throws Exception {
        // Same membership and department-admin lookup as queryMyPendingApplicationForms; only the
        // DAO query differs.
        List<Member> members = this.memberService.listMembersByUserId(kmsUser.getId());
        List<Role> roles = this.roleService.listRolesByUserId(kmsUser.getId());
        boolean isDeparmentManage = false;

        for (Role role : roles) {
            if ("KMDEPTADMINROLEID".equals(role.getId())) {
                isDeparmentManage = true;
                break;
            }
        }

        return dao.queryMyApplicationForms(kmsUser, isDeparmentManage, members, linesPerPage, pageNo);
    }

    @Override
    public DataPackage<PermissionApplicationForm> queryMyCopeApplicationForms(KmsUser kmsUser, int linesPerPage,
                                                                              int pageNo) throws Exception {
        // Same membership and department-admin lookup again, this time feeding the query of forms
        // the caller has handled.
        List<Member> members = this.memberService.listMembersByUserId(kmsUser.getId());
        List<Role> roles = this.roleService.listRolesByUserId(kmsUser.getId());
        boolean isDeparmentManage = false;

        for (Role role : roles) {
            if ("KMDEPTADMINROLEID".equals(role.getId())) {
                isDeparmentManage = true;
                break;
            }
        }

        return dao.queryMyCopeApplicationForms(kmsUser, isDeparmentManage, members, linesPerPage, pageNo);
    }

    @Override
    public IEntity update(IEntity entity) throws Exception {

        // 同意申请时赋权
        PermissionApplicationForm form = (PermissionApplicationForm) entity;
        // Status 1 is the approval case; any other status only saves the form and grants nothing.
        if (form.getStatus() == 1) {
            Authorization authorization = new Authorization();
            authorization.setTargetName(form.getUserName());
            // The grant targets the applicant alone, stored as a one-element id array.
            authorization.setTargetId(new String[]{form.getUserId()});
            authorization.setResourceId(form.getResourceId());

            // A fileObjectType other than 0 or 1 leaves the resource type unset on the
            // Authorization.
            if (form.getFileObjectType() == 0) { // 文件
                authorization.setResourceType(Authorization.RESOURCE_TYPE_FILE);
            } else if (form.getFileObjectType() == 1) { // 文件夹
                authorization.setResourceType(Authorization.RESOURCE_TYPE_FOLDER);
            }
            authorization.setTimeLimitType(Authorization.TIME_LIMIT_TYPE_PERMANENCE);
            authorization.setScope(Authorization.SCOPE_USER);

            // Requested rights become operation codes in a fixed order: download 1, preview 2,
            // edit 3. For example, download plus edit gives ["1","3"], and no rights at all gives
            // an empty array.
            List<String> operationParam = new ArrayList<String>();
            if (form.isDownload()) {
                operationParam.add("1");
            }
            if (form.isPreview()) {
                operationParam.add("2");
            }
            if (form.isEdit()) {
                operationParam.add("3");
            }
            authorization.setOperations(operationParam.toArray(new String[operationParam.size()]));

            // The grant is created before the form is saved, so if this call throws, the status
            // change on the form is not saved either.
            this.authorizationService.create(authorization);
        }

        return super.update(entity);
    }

    @Override
    public List<String> listApproverIds(String resourceId, KmsUser kmsUser) throws Exception {
        List<String> listApproverIds = new ArrayList<String>();
        // 查看附件关联的资源，如果是团队的附件，则通知团队管理员；如果是部门的附件，则通知部门管理员
        FileObject fileObject = (FileEntity) this.fileService.find(resourceId);
        if (fileObject == null) {
            fileObject = (FileObject) this.folderService.find(resourceId);
        }

        Disk disk = (Disk) this.diskService.find(fileObject.getDiskId());

        // For a team disk the owner id is a team id, and the members of that team with type 1
        // become the approvers.
        if (disk.getType() == 2) {// 团队网盘获得团队管理员
            Team team = (Team) this.teamService.find(disk.getOwnerId());
            List<Member> members = this.memberService.listMembersByTeamId(team.getId());

            for (Member member : members) {
                if (member.getType() == 1) {
                    listApproverIds.add(member.getUserId());
                }
            }
        } else {// 部门网盘 查找该部门管理角色维护的人员
            // Any other disk type treats the owner id as a department id. It returns the users in
            // the caller's domain who hold role KMDEPTADMINROLEID for that department.
            List<KmsUser> listUsersBydepartment = this.userService.listUsersByDeptIdAndRole(kmsUser.getDomainid(),
                    disk.getOwnerId(), "KMDEPTADMINROLEID");

            for (KmsUser user : listUsersBydepartment) {
                listApproverIds.add(user.getId());
            }
        }

        // The list can be empty when no matching manager exists; ids keep the order the member and
        // user services returned them in.
        return listApproverIds;
    }

}
