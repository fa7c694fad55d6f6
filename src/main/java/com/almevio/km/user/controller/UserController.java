/*
 * Serves the /api/kms user endpoints: the caller's own profile, a user looked up by id, bulk role
 * assignment, and paged user lists filtered either by department and name or account, or by the
 * committee-admin role. Each handler gets the caller through getUser() from AbstractBaseController
 * and answers with a Resource built by success or error. Some handlers call getUser() and drop the
 * result, so only what that call does by itself matters there. Role assignment is gated on the
 * caller's level, which KmsUser derives from its knowledge-management roles.
 */
package com.almevio.km.user.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.ForbiddenException;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.core.disk.model.Disk;
import com.almevio.km.core.disk.service.DiskService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController("kmUserController")
@RequestMapping(path = "/api/kms")
public class UserController extends AbstractBaseController {
    @Autowired
    private UserService userService;

    @Autowired
    private DiskService diskService;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * 获取请求的用户登录信息
     */
    @GetMapping(path = "/users/myprofile", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public AbstractBaseController.Resource getLoginUser() throws Exception {
        // Fetching the profile also makes sure the caller has a personal disk: the disk is looked
        // up under the user's id and created if absent, before the response is built.
        KmsUser u = getUser();
        if(u!=null){
            Disk disk = (Disk) diskService.find(u.getId());
            if(disk==null){
                diskService.createPersonDisk(u.getId());
            }
        }
        if(u!=null){
            return success("ok", u);
        }else{
            // A missing login is reported as an error Resource rather than thrown.
            return error(new RuntimeException("您还没有登陆系统，请重新登陆"));
        }
    }

    @GetMapping(path = "/users/{id}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public AbstractBaseController.Resource getUserById(@PathVariable(name = "id") String id) throws Exception {
        // Blank covers null, empty and whitespace-only ids.
        if(StringUtils.isBlank(id)){
            return error(new InvalidRequestException("用户id为空"));
        }
        getUser();
        // The result is returned as is, so an unknown id yields success with null data.
        KmsUser u = userService.find(id);
        return success("ok",u);
    }

    @PostMapping(path = "/users/userroleset", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public AbstractBaseController.Resource setRoles(@RequestBody Map<String,List<String>> maps) throws Exception {
        // Only level 100 may assign roles, which KmsUser gives to holders of KMSUPERADMINROLEID.
        // Unlike the other checks here, this one throws ForbiddenException instead of returning an
        // error Resource.
        if (getUser().getLevel() != 100) {
            throw new ForbiddenException("权限不足，设置角色失败");
        }
        // The body is expected to look like {"roleIds": [...], "userIds": [...]}. A missing key
        // passes null on to setRoles.
        List<String> roleIds = maps.get("roleIds");
        List<String> userIds = maps.get("userIds");
        userService.setRoles(userIds, roleIds);
        return success("ok", true);
    }

    @GetMapping(path = "/users", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public AbstractBaseController.Resource queryUsersByDepartmentId(@RequestParam String departmentId,
                                                                    @RequestParam String nameOrAccount,
                                                                    @RequestParam(required = false) String roleId,
                                                                    @RequestParam String linesPerPage,
                                                                    @RequestParam String pageNo) throws Exception {

        // Only blankness is checked here, so a non-numeric value makes Integer.parseInt below
        // throw NumberFormatException.
        if(StringUtils.isBlank(linesPerPage)||StringUtils.isBlank(pageNo)){
            return error(new InvalidRequestException("每页显示的条数为空或者现在页数为空"));
        }
        // Results are limited to the caller's domain. This service method takes page size before
        // page number.
        DataPackage<KmsUser> userDataPackage = userService.queryUsersByDepartmentIdOrNameAccount(getUser().getDomainid(), departmentId, nameOrAccount, roleId, Integer.parseInt(linesPerPage), Integer.parseInt(pageNo));
        return success("ok", userDataPackage);
    }

    /**
     * 查找所有委员会管理员
     */
    @GetMapping(path = "/users/roles/realmAdmin", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public AbstractBaseController.Resource queryUsersByRealmId(@RequestParam String name,
                                @RequestParam String linesPerPage,
                                @RequestParam String pageNo) throws Exception {
        if(StringUtils.isBlank(linesPerPage)||StringUtils.isBlank(pageNo)){
            return error(new InvalidRequestException("每页显示的条数为空或者现在页数为空"));
        }
        getUser();
        // The role is fixed to KMCOMMITTEEADMINROLEID (level 20 in KmsUser). Note that
        // queryUsersByRoleId takes page number before page size, the reverse of the department
        // query above.
        DataPackage<KmsUser> userDataPackage = userService.queryUsersByRoleId("KMCOMMITTEEADMINROLEID", name, Integer.valueOf(pageNo),Integer.valueOf(linesPerPage));
        return success("ok", userDataPackage);
    }

}
