/*
 * Exposes REST endpoints under /api/kms for permission application forms. They create a form, page
 * through the current user's own, pending and handled forms, list the approvers for a file or
 * folder, and record an approval decision. The acting user always comes from getUser in the base
 * controller. The work is delegated to PermissionApplicationFormService, and UserService is used
 * only to turn approver ids into names.
 */
package com.almevio.km.permission.application.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.permission.application.model.PermissionApplicationForm;
import com.almevio.km.permission.application.service.PermissionApplicationFormService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * 权限申请单 Controller
 *
 */
@RestController
@RequestMapping(path = "/api/kms")
public class PermissionApplicationFormController extends AbstractBaseController {
    @Autowired
    private PermissionApplicationFormService service;
    @Autowired
    private UserService userService;

    /**
     * 创建申请单
     *
     * @param applicationForm
     * @return
     * @throws Exception
     */
    @PostMapping(path = "/applications", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource createApplicationForms(@RequestBody PermissionApplicationForm applicationForm) throws Exception {
        if (applicationForm == null) {
            return error(new InvalidRequestException("申请单为空"));
        }
        // The applicant id, name and creation date are filled in on the server, overwriting
        // whatever the request body carried for them.
        KmsUser user = getUser();
        applicationForm.setUserId(user.getId());
        applicationForm.setUserName(user.getName());
        applicationForm.setCreateDate(new Date());
        service.create(applicationForm);
        // The saved form is echoed back, including the fields set above.
        return success("ok", applicationForm);
    }

    /**
     * 查询我的申请单
     *
     * @param userId
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    @GetMapping(path = "/users/{userId}/applications", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getMyApplications(@PathVariable String userId, @RequestParam String linesPerPage,
                                      @RequestParam String pageNo) throws Exception {
        // Forms are looked up for the user returned by getUser.
        KmsUser user = getUser();
        // Paging values arrive as strings and are parsed with Integer.valueOf, so a non-numeric
        // value throws NumberFormatException out of the handler.
        DataPackage<PermissionApplicationForm> dataPackage = service.queryMyApplicationForms(user,
                Integer.valueOf(linesPerPage), Integer.valueOf(pageNo));
        return success("ok", dataPackage);
    }

    /**
     * 查询我的待办申请单
     *
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    @GetMapping(path = "/users/{userId}/pending/applications", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getMyPendingApplication(@RequestParam String linesPerPage, @RequestParam String pageNo)
            throws Exception {
        KmsUser user = getUser();
        // Lists forms awaiting this user's decision, with the same string-to-int paging as above.
        DataPackage<PermissionApplicationForm> dataPackage = service.queryMyPendingApplicationForms(user,
                Integer.valueOf(linesPerPage), Integer.valueOf(pageNo));
        return success("ok", dataPackage);
    }

    /**
     * 查询我已处理的申请单
     *
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    @GetMapping(path = "/users/{userId}/disposing/applications", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getMyDisposingApplication(@RequestParam String linesPerPage, @RequestParam String pageNo)
            throws Exception {
        KmsUser user = getUser();
        // Lists forms this user has already handled, with the same paging.
        DataPackage<PermissionApplicationForm> dataPackage = service.queryMyCopeApplicationForms(user,
                Integer.valueOf(linesPerPage), Integer.valueOf(pageNo));
        return success("ok", dataPackage);
    }

    /**
     * 根据文件id/目录id查询审批人
     *
     * @param resourceId
     * @return
     * @throws Exception
     */
    @GetMapping(path = "/applications/approvers", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource getApprovers(@RequestParam String resourceId) throws Exception {
        KmsUser kmsUser = getUser();
        StringBuffer approvers = new StringBuffer();
        // Approver ids come from the service for this resource and user, and each is resolved to a
        // display name.
        List<String> approverIds = service.listApproverIds(resourceId, kmsUser);
        KmsUser user;
        for (String approverId : approverIds) {
            user = userService.find(approverId);
            approvers.append(user.getName()).append(",");
        }
        // Trims the trailing comma, so names A and B give "A,B"; the length check keeps an empty
        // list from calling setLength(-1) and yields "".
        if (approvers.length() != 0) {
            approvers.setLength(approvers.length() - 1);
        }
        return success("ok", approvers.toString());
    }

    /**
     * 审核权限申请单
     *
     * @param permissionApplicationForm
     * @param applicationId
     * @return
     * @throws Exception
     */
    @PutMapping(path = "/applications/{applicationId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource updateApplication(@RequestBody PermissionApplicationForm permissionApplicationForm,
                                      @PathVariable String applicationId) throws Exception {
        // Requires both the body and a non-blank path id before anything is loaded.
        if (permissionApplicationForm == null || StringUtils.isBlank(applicationId)) {
            return error(new InvalidRequestException("申请单为空"));
        }
        KmsUser user = getUser();
        // The stored form is loaded by the id inside the body. Only its status and reject reason
        // are taken from the request, and the approver fields are set to the current user, so
        // other fields in the body are not applied.
        PermissionApplicationForm p = service.find(permissionApplicationForm.getId());
        p.setStatus(permissionApplicationForm.getStatus());
        p.setRejectReason(permissionApplicationForm.getRejectReason());
        p.setApproverIds(user.getId());
        p.setApprovers(user.getName());
        // The response carries the form returned by update, not the loaded copy.
        p = service.update(p);
        return success("ok", p);
    }
}
