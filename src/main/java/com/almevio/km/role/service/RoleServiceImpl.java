/*
 * Serves roles through the injected DepartmentAPI client. list unwraps the data of queryAll,
 * listRolesByUserId reads the roles of the user fetched by id, and initRole only writes an
 * error-level log line.
 */
package com.almevio.km.role.service;

import cn.myapps.common.model.role.Role;

import com.almevio.conf.DepartmentAPI;
import com.almevio.login.model.User;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * RoleServiceImpl
 * 
 */
@Service
public class RoleServiceImpl implements RoleService {
  
	@Autowired 
	private DepartmentAPI roleAPI;
	
	private final static Logger log = LoggerFactory.getLogger(RoleServiceImpl.class);
    
 
    
	@Override
	public List<Role> listRolesByUserId(String id) throws Exception {
		
		// Exceptions from the client propagate to the caller unchanged.
		User u = roleAPI.getUserById(id).getData();
		
        return u.getRoles();
	}
 
	@Override
	public void initRole() throws Exception {
		log.error("initRole 重新实现");

	}
 
	@Override
	public List<Role> list() throws Exception {
		return roleAPI.queryAll().getData();
	}
	


}
