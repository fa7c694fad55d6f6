/*
 * Declares the authorization data-access contract: the generic IDAO operations plus one paged
 * query of authorizations by resource id.
 */
package com.almevio.km.permission.authorization.dao;

import com.almevio.km.common.dao.IDAO;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.permission.authorization.model.Authorization;

public interface AuthorizationDAO extends IDAO {

    /**
     * 查询文件授权
     *
     */
    DataPackage<Authorization> queryAuthorizationByResourceId(String fileId, int linesPerPage, int pageNo) throws Exception;

}
