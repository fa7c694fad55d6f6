package com.almevio.km.permission.application.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.service.IService;
import com.almevio.km.permission.application.model.PermissionApplicationForm;
import com.almevio.km.user.model.KmsUser;

import java.util.List;

/**
 * Forms through which a user asks for access to a file or folder. The paged queries take the page
 * size before the page number. listApproverIds returns the ids of the users who approve a request
 * for the given resource. It picks them from the disk that holds the resource, and uses the
 * requesting user's domain.
 */
public interface PermissionApplicationFormService extends IService<PermissionApplicationForm> {

    /**
     * 查询我的待处理的申请单
     *
     * @param kmsUser
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    DataPackage<PermissionApplicationForm> queryMyPendingApplicationForms(KmsUser kmsUser,
                                                                          int linesPerPage, int pageNo) throws Exception;

    /**
     * 查询我的申请单
     *
     * @param kmsUser
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    DataPackage<PermissionApplicationForm> queryMyApplicationForms(KmsUser kmsUser, int linesPerPage,
                                                                   int pageNo) throws Exception;

    /**
     * 查询我处理的申请单
     *
     * @param kmsUser
     * @param linesPerPage
     * @param pageNo
     * @return
     * @throws Exception
     */
    DataPackage<PermissionApplicationForm> queryMyCopeApplicationForms(KmsUser kmsUser, int linesPerPage,
                                                                       int pageNo) throws Exception;

    /**
     * 查询审批人员
     *
     * @param resourceId
     * @return
     * @throws Exception
     */
    List<String> listApproverIds(String resourceId, KmsUser kmsuser) throws Exception;

}
