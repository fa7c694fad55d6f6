/*
 * Declares role lookups: every role, the roles of one user by id, and role initialization.
 */
package com.almevio.km.role.service;

import cn.myapps.common.model.role.Role;

import java.util.List;

/**
 * RoleService
 * 
 */
public interface RoleService {
	
	
	public List<Role> list() throws Exception ;
	
	public List<Role> listRolesByUserId(String id) throws Exception ;
	
	void initRole() throws Exception ;

}
