/*
 * Exposes REST endpoints under /api/kms that list, create, change and delete authorizations on a
 * resource, delegating each to AuthorizationService and wrapping the result with success("ok",
 * ...). Create and update check that the resource id in the path agrees with the request body, and
 * for update also with the stored record, rejecting any mismatch with InvalidRequestException.
 * Create also stamps the current user as creator.
 */
package com.almevio.km.permission.authorization.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.permission.authorization.model.Authorization;
import com.almevio.km.permission.authorization.service.AuthorizationService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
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
 *
 * 授权控制器
 *
 */
@RestController
@RequestMapping(path = "/api/kms")
public class AuthorizationController extends AbstractBaseController {

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Lets the service be set directly instead of through field injection.
     */
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @GetMapping(path = "/resources/{resourceId}/authorizations", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource queryAuthorizationsByResourceId(@PathVariable(name = "resourceId") String resourceId, @RequestParam(name = "pageNo") int pageNo, @RequestParam(name = "linesPerPage") int linesPerPage) throws Exception {
        // The service takes linesPerPage before pageNo, the reverse of the order of the request
        // parameters.
        DataPackage<Authorization> authorizationDataPackage = authorizationService.queryAuthorizationByResourceId(resourceId, linesPerPage, pageNo);
        return success("ok", authorizationDataPackage);
    }

    @PostMapping(path = "/resources/{resourceId}/authorizations", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource create(@PathVariable(name = "resourceId") String resourceId, @RequestBody Authorization authorization) throws Exception {
        // The body must name the same resource as the path; a null body goes straight to the error
        // branch.
        if (null != authorization && authorization.getResourceId().equals(resourceId)) {
            // Creator name, id and creation date always come from the logged-in user and the
            // server clock, replacing whatever the body held.
            authorization.setCreator(getUser().getName());
            authorization.setCreateDate(new Date());
            authorization.setCreatorId(getUser().getId());

            IEntity iEntity = authorizationService.create(authorization);
            return success("ok", iEntity);

        } else {
            throw new InvalidRequestException("请求参数有误");
        }
    }

    @PutMapping(path = "/resources/{resourceId}/authorizations/{authorizationId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public Resource update(@PathVariable(name = "resourceId") String resourceId, @PathVariable(name = "authorizationId") String authorizationId, @RequestBody Authorization authorization) throws Exception {

        // The stored record is loaded first so its resource id can be checked as well; an
        // authorization therefore cannot be moved to another resource through this path.
        Authorization authorizationByFind = (Authorization) authorizationService.find(authorizationId);

        // Rejects the request when the body is null, no record has that id, the body's id differs
        // from the path id, or either the stored or the body's resource id differs from the path
        // resource id.
        if (null == authorization || null == authorizationByFind || !authorizationId.equals(authorization.getId())
                || !resourceId.equals(authorizationByFind.getResourceId()) || !resourceId.equals(authorization.getResourceId())) {
            throw new InvalidRequestException("请求参数有误");
        }

        IEntity update = authorizationService.update(authorization);
        return success("ok", update);
    }

    @DeleteMapping(path = "/authorizations", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public AbstractBaseController.Resource delete(@RequestBody String[] authorizationIds) throws Exception {

        // Each id is deleted in turn, in array order; an empty array deletes nothing and still
        // returns true.
        for (String authorizationId : authorizationIds) {
            authorizationService.delete(authorizationId);
        }

        return success("ok", true);
    }


}
