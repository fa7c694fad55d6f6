/*
 * Declares the authorization service: the generic entity operations plus a paged lookup of the
 * authorizations attached to one resource.
 */
package com.almevio.km.permission.authorization.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.permission.authorization.model.Authorization;

public interface AuthorizationService extends IService<Authorization> {

	DataPackage<Authorization> queryAuthorizationByResourceId(String fileId, int linesPerPage, int pageNo) throws Exception;
}
