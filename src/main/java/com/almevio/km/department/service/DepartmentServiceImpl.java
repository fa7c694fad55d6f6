/*
 * Loads departments from DepartmentAPI, copies each into a Department with its superior's id as
 * parentId, and links them into a tree by matching parentId to id. find returns the API's data for
 * one id unchanged.
 */
package com.almevio.km.department.service;

import cn.myapps.authtime.department.model.DepartmentVO;

import com.almevio.conf.DepartmentAPI;
import com.almevio.km.common.model.ResultWarp;
import com.almevio.km.department.model.Department;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DepartmentServiceImpl implements DepartmentService {
	@Autowired
	DepartmentAPI departmentAPI;

	@Override
	public List<Department> listDepartmentsByDomainId(String domainId) throws Exception {
		
		ResultWarp<Collection<DepartmentVO>> deptsRw = this.departmentAPI.getDepartmentList();

		// The cast requires the API data to be a List.
		List<DepartmentVO> list = (List<DepartmentVO>) deptsRw.getData();
		List<Department> departments = new ArrayList<Department>();
		for (DepartmentVO depVo : list) {
			Department department = new Department();
			// Copies the properties that share a name; the superior object is turned into parentId
			// separately because it is stored only as an id.
			BeanUtils.copyProperties(depVo, department);
			if (depVo.getSuperior() != null) {
				department.setParentId(depVo.getSuperior().getId());
			}
			departments.add(department);
		}
		return buildListToTree(departments);
	}

	@Override
	public Department find(String deptId) throws Exception {
		ResultWarp<Department> deptsRw = this.departmentAPI.getDepartmentById(deptId);
		Department dept = deptsRw.getData();
		return dept;
	}

	/**
	 * Returns only the roots; every other node is attached beneath them through children.
	 */
	private List<Department> buildListToTree(List<Department> dirs) {
		List<Department> roots = findRoots(dirs);
		// The non-root nodes are the only ones searched for children, so a root is never placed
		// under another node.
		List<Department> notRoots = (List<Department>) CollectionUtils.subtract(dirs, roots);
		for (Department root : roots) {
			root.setChildren(findChildren(root, notRoots));
		}
		return roots;
	}

	/**
	 * A node is a root when no node in the list has an id equal to its parentId. That covers a
	 * null parentId, and also a parent that is missing from the list.
	 */
	private List<Department> findRoots(List<Department> allNodes) {
		List<Department> results = new ArrayList<Department>();
		for (Department node : allNodes) {
			boolean isRoot = true;
			for (Department comparedOne : allNodes) {
				if (Objects.equals(node.getParentId(), comparedOne.getId())) {
					isRoot = false;
					break;
				}
			}
			if (isRoot) {
				results.add(node);
			}
		}
		return results;
	}

	/**
	 * Collects the direct children of root, then recurses into each child using only the remaining
	 * nodes. A child is marked leaf when that recursion finds nothing. Leaf flags are set here
	 * only, never on the roots.
	 */
	private List<Department> findChildren(Department root, List<Department> allNodes) {
		List<Department> children = new ArrayList<Department>();
		for (Department comparedOne : allNodes) {
			if (Objects.equals(comparedOne.getParentId(), root.getId())) {
				children.add(comparedOne);
			}
		}
		// Removing the matched children shrinks the list for each deeper call.
		List<Department> notChildren = (List<Department>) CollectionUtils.subtract(allNodes, children);
		for (Department child : children) {
			List<Department> tmpChildren = findChildren(child, notChildren);
			if (tmpChildren == null || tmpChildren.size() < 1) {
				child.setLeaf(true);
			} else {
				child.setLeaf(false);
			}
			child.setChildren(tmpChildren);
		}
		return children;
	}
}
