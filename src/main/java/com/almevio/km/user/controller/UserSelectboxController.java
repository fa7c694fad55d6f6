/*
 * Feeds the user picker under /api/kms/users/selectbox with a contacts tree grouped by letter,
 * users of one department, keyword search results and a department tree. Each handler scopes its
 * query to the caller's domain id taken from getUser(), passes the request values to UserService
 * and wraps the result with success.
 */
package com.almevio.km.user.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.user.model.Node;
import com.almevio.km.user.service.UserService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController("kmUserSelectboxController")
@RequestMapping(path = "/api/kms/users/selectbox", produces = "application/json;charset=UTF-8" )
public class UserSelectboxController extends AbstractBaseController {
    @Autowired
    private UserService userService;
  //获取联系人列表，按字母进行分类
  @RequestMapping( "/contacts")
  @ResponseStatus(HttpStatus.OK)
  public Resource getUserListAsContactsTree() throws Exception {
      // The contacts mapping names no HTTP method, so Spring routes every method on this path
      // here. The arguments 1 and 10 are fixed and cannot be set by the request.
      Map<String, Object> result = userService.getUserListAsContactsTree(getUser().getDomainid(), 1, 10);
      return success("ok", result);
  }
  //获取某个部门下的用户列表信息
  @GetMapping( "/departments/{departmentId}")
  @ResponseStatus(HttpStatus.OK)
  public Resource getUserListByDeptId(@PathVariable String departmentId, @RequestParam int linesPerPage, @RequestParam int pageNo) throws Exception {
      // Paging arguments go to the service as pageNo then linesPerPage. A non-integer value fails
      // Spring's binding before this body runs.
      Map<String,Object> result = userService.queryUsersByDeptId(departmentId,getUser().getDomainid(),pageNo,linesPerPage);
      return success("ok", result);
  }
  //搜索用户列表信息
  @GetMapping( "/search")
  @ResponseStatus(HttpStatus.OK)
  public Resource getUserListBySearch(@RequestParam String keyword,@RequestParam int linesPerPage, @RequestParam int pageNo) throws Exception {
      // Takes the same paging order as the department listing.
      Map<String,Object> result = userService.queryUsersBySearch(keyword, getUser().getDomainid(), pageNo, linesPerPage);
      return success("ok", result);
  }
  //获取部门树
  @GetMapping("/departments")
  @ResponseStatus(HttpStatus.OK)
  public Resource getDeptTreeByParentId(@RequestParam(required = false, name = "parentDeptId") String parentDeptId) throws Exception {
      // Without parentDeptId, null is passed to the service.
      List<Node> result = userService.getDeptTreeByParentId(parentDeptId,getUser().getDomainid());
      return success("ok", result);
  }
}
