/*
 * Keeps each authorization paired with one privilege record. Create saves the authorization
 * through the base service, then builds a privilege from it and stores it through
 * PrivilegeService. Update deletes the privilege found by authorization id and creates a fresh
 * one. Delete removes the privilege before the authorization. Paged lookup by resource goes
 * straight to the DAO.
 */
package com.almevio.km.permission.authorization.service;

import com.almevio.km.common.model.DataPackage;
import com.almevio.km.common.model.IEntity;
import com.almevio.km.common.service.AbstractBaseService;
import com.almevio.km.permission.authorization.dao.AuthorizationDAO;
import com.almevio.km.permission.authorization.model.Authorization;
import com.almevio.km.permission.privilege.model.Privilege;
import com.almevio.km.permission.privilege.service.PrivilegeService;

import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationServiceImpl extends AbstractBaseService implements AuthorizationService {

	@Autowired
	private AuthorizationDAO dao;

	@Autowired
	private PrivilegeService privilegeService;
	

	public AuthorizationDAO getDao() {
		return dao;
	}

	@Override
	public IEntity create(IEntity entity) throws Exception { 
		// The result of the base create is used, so the privilege's authId comes from the stored
		// authorization.
		Authorization auth =  (Authorization) super.create(entity);
		Privilege privilege = getPrivilegeByAuthorization(auth);
		privilegeService.create(privilege, auth);
		return auth;
	}
	
	public IEntity update(IEntity entity) throws Exception {
		Authorization auth = (Authorization) super.update(entity);
		// The old privilege is deleted rather than edited, so a change of time limit type or dates
		// is rebuilt in full.
		Privilege oldPrivilege = privilegeService.findPrivilegeByAuthId(auth.getId());
		privilegeService.delete(oldPrivilege.getId());
		Privilege privilege = getPrivilegeByAuthorization(auth);
		privilegeService.create(privilege, auth);
		return auth;
	}
	
	public void delete(String pk) throws Exception {
		// The privilege is looked up and removed first, while the authorization row still exists.
		Privilege oldPrivilege = privilegeService.findPrivilegeByAuthId(pk);
		privilegeService.delete(oldPrivilege.getId());
		super.delete(pk);
	}

	@Override
	public DataPackage<Authorization> queryAuthorizationByResourceId(String fileId, int linesPerPage, int pageNo)
			throws Exception {
		return getDao().queryAuthorizationByResourceId(fileId, linesPerPage, pageNo);
	}
	
	/**
	 * Builds the privilege for an authorization; temporary ones span from the start of the
	 * start day to the end of the end day.
	 */
	private Privilege getPrivilegeByAuthorization(Authorization auth) {
		// A time limit type matching neither constant leaves both dates unset, so only authId is
		// filled.
		Privilege privilege = new Privilege();
		if (Authorization.TIME_LIMIT_TYPE_PERMANENCE.equals(auth.getTimeLimitType())) {
			privilege.setStartDate(null);
			privilege.setEndDate(null);
		} else if (Authorization.TIME_LIMIT_TYPE_TEMPORARY.equals(auth.getTimeLimitType())) {
			 Date startDate = auth.getStartDate();
			 Date endDate = auth.getEndDate();
			 // Calendar.getInstance uses the default time zone, so day bounds are local. For
			 // example, a start at 14:30 becomes 00:00:00 and an end at 09:15 becomes 23:59:59 of
			 // its own day. MILLISECOND is not reset.
			 Calendar calendarStartDate = Calendar.getInstance();
			 calendarStartDate.setTime(startDate);
			 calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
			 calendarStartDate.set(Calendar.MINUTE, 0);
			 calendarStartDate.set(Calendar.SECOND, 0);
			 Calendar calendarEndDate = Calendar.getInstance();
			 calendarEndDate.setTime(endDate);
			 calendarEndDate.set(Calendar.HOUR_OF_DAY, 23);
			 calendarEndDate.set(Calendar.MINUTE, 59);
			 calendarEndDate.set(Calendar.SECOND, 59);
			 privilege.setStartDate(calendarStartDate.getTime());
			 privilege.setEndDate(calendarEndDate.getTime());
		}
		privilege.setAuthId(auth.getId());
		return privilege;
	}
}
