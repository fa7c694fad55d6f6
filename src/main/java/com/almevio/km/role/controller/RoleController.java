/*
 * Builds the role configuration page: every role from RoleService, plus the domain, department,
 * keyword and paging values read from the request, goes into a ModelAndView for
 * core/sysconfig/configureKmRole. Page size comes from a cookie and page number from _currpage.
 * Users and departments are queried only when a domainId is present. Any exception still returns
 * the same view, then carrying ERROR_MESSAGE.
 */
package com.almevio.km.role.controller;

import cn.myapps.common.data.ParamsTable;
import cn.myapps.common.model.role.Role;
import cn.myapps.common.util.StringUtil;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.department.model.Department;
import com.almevio.km.department.service.DepartmentService;
import com.almevio.km.role.service.RoleService;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.service.UserService;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * 角色
 * Role
 * 
 */
@RestController
@RequestMapping(path = "/api/core/sysconfig")
public class RoleController extends AbstractBaseController {

	@Autowired
	private RoleService roleService;
	
	@Autowired
	private DepartmentService departmentService;
	
	@Autowired
	private UserService userService;
	
	public ParamsTable getParams(HttpServletRequest request) {
		return ParamsTable.convertHTTP(request);
	}

	public ParamsTable getParams() {
		return ParamsTable.convertHTTP(this.request);
	}

	@RequestMapping(value="/configure.action")
	public ModelAndView doConfigure() {
		ModelAndView modelAndView = new ModelAndView();
		try {
			// The returned user is discarded, but any exception it throws sends the request to the
			// error branch before roles are loaded.
			getUser();
			DataPackage<Role> datas =  new DataPackage<Role>();
			datas.setDatas(this.roleService.list());
			ParamsTable params = getParams();

			params.removeParameter("_orderby1");
			params.removeParameter("_orderby");
			
			modelAndView.addObject("datas", datas);
			
			String domainId = params.getParameterAsString("domainId");
			String deptId = params.getParameterAsString("departmentId");
			// A blank department id becomes the empty string, so both the view and the user query
			// receive "" rather than null.
			deptId = StringUtil.isBlank(deptId) ? "" : deptId;
			modelAndView.addObject("departmentId", deptId);
			Cookie[] cookies = request.getCookies();  
			int lines = 10;
			// 每页行数取自 cookie，没有时默认为 10
			if (cookies != null) {
				for(Cookie cookie: cookies){  
					if("fileList_pageLine".equals(cookie.getName())){  
						// A non-numeric cookie value throws NumberFormatException, which lands in
						// the catch block. If several cookies share this name, the last one wins.
						lines = Integer.parseInt(cookie.getValue());
					}  
					
					cookie.getName();
					cookie.getValue();
				}
			}
			String keyword = params.getParameterAsString("sm_name");
			
			params.removeParameter("_pagelines");
			params.setParameter("_pagelines", lines);
			
			// A missing _currpage defaults to "1". The string is only parsed at the user query, so
			// a non-numeric or empty value ends in the error branch.
			String pageNo = params.getParameterAsString("_currpage")!=null?params.getParameterAsString("_currpage"):"1";
			
			params.setParameter("_currpage", pageNo);
			params.setParameter("t_domainid", domainId);
			params.setParameter("t_defaultDepartment", deptId);
			params.setParameter("sm_name", keyword);
			
			modelAndView.addObject("sm_name", keyword);
			
			if(domainId!=null)
			{
				// Example: with no cookie and no _currpage this asks for 10 users per page, page
				// 1, filtered by domain, department and the sm_name keyword.
				DataPackage<KmsUser> datapackage = userService.doQueryByDoaminAnddefaultDeptLikeName(domainId, deptId,keyword, lines, Integer.parseInt(pageNo));
				
				modelAndView.addObject("usersDataPackage", datapackage);
				
				List<Department> departments = departmentService.listDepartmentsByDomainId(domainId);
				modelAndView.addObject("departments", departments);
			}

	    }catch (Exception e) {
	    	// Objects added before the failure, such as the role list, stay in the model alongside
	    	// the error key.
	    	e.printStackTrace();
			modelAndView.addObject("ERROR_MESSAGE", "{*[core.sysconfig.km.role.config.error]*}");
			modelAndView.setViewName("core/sysconfig/configureKmRole");
			return modelAndView;
		}
		
		modelAndView.setViewName("core/sysconfig/configureKmRole");
		return modelAndView;


	}

}
