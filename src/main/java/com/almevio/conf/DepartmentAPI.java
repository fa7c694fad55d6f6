/*
 * Declares a Spring Cloud OpenFeign client for the "obpm-runtime" service, whose implementation
 * Feign generates at runtime. Each method becomes an HTTP call under the prefix taken from the
 * myapps.feign-path property, and most methods return the decoded body wrapped in ResultWarp.
 * Every call passes through FeignConfig, which copies the calling thread's tokens into a cookie.
 * Some methods share one URL template: both department list methods, the three domain lookups, and
 * the two user queries on the domain users endpoint. For those, only the response type, the path
 * value or the posted map tells the calls apart.
 */
package com.almevio.conf;

import cn.myapps.authtime.department.model.DepartmentVO;
import cn.myapps.common.model.role.Role;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.ResultWarp;
import com.almevio.km.department.model.Department;
import com.almevio.km.user.model.Profile;
import com.almevio.login.model.Domain;
import com.almevio.login.model.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 部门相关API feign接口，直接调用应用API
 */
@FeignClient(value = "obpm-runtime", path = "${myapps.feign-path}", configuration = FeignConfig.class)
@Component
public interface DepartmentAPI {

    /**
     * 当前域下的所有部门的用户
     *
     * @return
     */
    @GetMapping("/api/runtime/department/list")
    ResultWarp<Collection<Department>> getDepartmentUsers();

    /**
     * 获取部门列表
     *
     * @return
     */
    @GetMapping("/api/runtime/department/list")
    ResultWarp<Collection<DepartmentVO>> getDepartmentList();

    /**
     * 通过部门Id获取部门数据
     *
     * @param id
     * @return
     */
    @GetMapping("/api/authtime//department/{id}")
    ResultWarp<Department> getDepartmentById(@PathVariable(required = false, value = "id") String id);

    /**
     * 通过域信息获取根部门
     *
     * @param domainid
     * @return
     */
    @GetMapping("/api/authtime/domain/{domainid}/department/root")
    ResultWarp<Department> getRootDepartments(@PathVariable(required = false, value = "domainid") String domainid);

    /**
     * 通过当前部门Id获取当前部门下的子部门
     *
     * @param domainid
     * @param departmentid 可以为null，为null的时候，表示刷新根部门
     * @return
     */
    @GetMapping("/api/authtime/domain/{domainid}/department/{departmentid}/subdepartments")
    ResultWarp<Collection<Department>> getSubDepartments(@PathVariable String domainid, @PathVariable String departmentid);

    /**
     * 获取KMAPPID应用下的所有角色
     *
     * @return
     * @throws Exception
     */
    @GetMapping(value = "/api/authtime/application/KMAPPID/roles?currpage=1&pagelines=90000")
    ResultWarp<List<Role>> queryAll() throws Exception;

    /**
     * 通过域id获取域信息
     *
     * @param id
     * @return
     * @throws Exception
     */
    @GetMapping(value = "/api/authtime/domain/{id}")
    ResultWarp<Domain> getDomainById(@PathVariable String id) throws Exception;

    /**
     * 通过域name获取域信息
     *
     * @param domainName
     * @return
     */
    @GetMapping("/api/authtime/domain/{domainName}")
    ResultWarp<Domain> findDomainByName(@PathVariable String domainName);

    /**
     * 通过状态获取域列表
     *
     * @param status
     * @return
     */
    @GetMapping("/api/authtime/domain/{status}")
    ResultWarp<Collection<Domain>> findDomainsByStatus(@PathVariable int status);

    /**
     * 附件是否需要添加水印，需要返回添加水印的模板
     *
     * @param applicationId
     * @param waterMarkSetting
     * @return
     * @throws Exception
     */
    @GetMapping("/api/runtime/{applicationId}/getUploadFieldWaterMark")
    String getUploadFieldWaterMark(@PathVariable("applicationId") String applicationId,
                                   @RequestParam("waterMarkSetting") String waterMarkSetting) throws Exception;

    /**
     * 下载添加水印后的附件
     *
     * @param applicationId
     * @param filename
     * @param filepath
     * @param waterMarkSetting
     * @return
     * @throws Exception
     */
    @GetMapping("/api/runtime/{applicationId}/fileDownloadWithWaterMark")
    String doFileDownloadWithWaterMark(@PathVariable("applicationId") String applicationId,
                                       @RequestParam("filename") String filename,
                                       @RequestParam("filepath") String filepath,
                                       @RequestParam("waterMarkSetting") String waterMarkSetting) throws Exception;

    /**
     * 获取当前用户信息
     *
     * @return
     */
    @GetMapping("/api/runtime/users/myprofile")
    ResultWarp<Profile> myprofile();

    /**
     * 通过用户id获取用户信息
     *
     * @param id
     * @return
     * @throws Exception
     */

    @GetMapping("/api/authtime/user/{id}")
    ResultWarp<User> getUserById(@PathVariable String id) throws Exception;

    /**
     * 查询域下的所有用户
     *
     * @param domainid
     * @return
     * @throws Exception
     */
    @PostMapping("/api/authtime/domain/{domainid}/users")
    ResultWarp<DataPackage<User>> queryUsers(@PathVariable String domainid, @RequestBody Map params) throws Exception;

    /**
     * Posts the given map as the JSON request body to the user setup detail endpoint, and returns
     * the server's string result inside ResultWarp. No keys are checked on the client side, so the
     * map's contents must match what the endpoint expects. Callers must handle the declared
     * Exception.
     */
    @PostMapping("/api/runtime/usersetups/detail")
    ResultWarp<String> doUpdateUserDetail(@RequestBody Map params) throws Exception;

    /**
     * Sends the password change the same way: the whole map goes as the JSON body, nothing is
     * validated here, and the reply is read as a ResultWarp wrapping a string.
     */
    @PostMapping("/api/runtime/usersetups/password")
    ResultWarp<String> doUpdateUserPassword(@RequestBody Map params) throws Exception;

    /**
     * 通过角色等级查询改等级下的用户信息
     *
     * @param domainid
     * @param params
     * @return
     */
    @PostMapping("/api/authtime/domain/{domainid}/users")
    ResultWarp<DataPackage<User>> queryUsersByRoleLevel(@PathVariable String domainid, @RequestBody Map params);

    /**
     * 给用户赋予角色
     *
     * @param maps
     */
    @PutMapping("/api/authtime/domain/user/role/auth")
    void createKmUseRole(@RequestBody Map maps);

}
