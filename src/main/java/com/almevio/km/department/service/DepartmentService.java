/*
 * Contract for reading departments: a tree for a domain, or one department by id.
 */
package com.almevio.km.department.service;

import com.almevio.km.department.model.Department;

import java.util.List;

public interface DepartmentService {

	/**
	 * 获取机构列表并组织为树结构
	 */
	List<Department> listDepartmentsByDomainId(String domainId) throws Exception;

	/**
	 * 获取查询出来的单个机构
	 */
	Department find(String deptId) throws Exception;

}
