/*
 * Declares the user operations of the knowledge module: single-user lookups, paged and filtered
 * user queries, contact listings, department trees, role assignment and listing role holders tied
 * to a disk. Paged methods take a page number and page size and return either a DataPackage of
 * KmsUser or a map holding the rows plus paging figures.
 */
package com.almevio.km.user.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.model.Node;
import com.almevio.login.model.Domain;

import java.util.List;
import java.util.Map;

public interface UserService {

    KmsUser find(String userid) throws Exception;

    List<KmsUser> listUsersByDeptIdAndRole(String domainId, String departmentId, String roleId) throws Exception;
    
    DataPackage<KmsUser> queryUsersByDepartmentIdOrNameAccount(String domainId,String departmentId, String nameOrAccount, String roleId, int linesPerPage, int pageNo)
            throws Exception;

    DataPackage<KmsUser> doQueryByDoaminAnddefaultDeptLikeName(String domainId, String deptId, String name, int lines, int pageNo)
            throws Exception;

    /**
     * Assigns every listed role to every listed user, and makes sure each user ends up owning a
     * disk.
     */
    void setRoles(List<String> userIds, List<String> roleIds) throws Exception;

    Map<String, Object> queryUsersByDeptId(String deptId, String domainId, int pageNo, int pageLines) throws Exception;
	
    Map<String, Object> getUserListAsContactsTree(String domainId, int pageNo, int pageLines) throws Exception;

    DataPackage<KmsUser> queryUsersByRoleId(String roleId, String userName, int pageNo, int linesPerPage) throws Exception;

    List<Node> getDeptTreeByParentId(String parentDeptId,String domainId) throws Exception;
	
    Map<String,Object> queryUsersBySearch(String keyWord,String domainId, int pageNo, int pageLines) throws Exception;

    /**
     * Returns the holders of a role whose default department owns the given disk.
     */
    List<KmsUser> listUserByRoleAndDiskId(String roleId,String diskId) throws Exception;
    
    KmsUser findByDomainIdAndAccount(String domainId,String account) throws Exception;

    Domain getDomainByid(String domainId) throws Exception;
}
