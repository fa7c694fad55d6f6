/*
 * Gives controllers a shared way to resolve the calling user and a uniform JSON envelope for
 * replies. getUser reads the user id from the request token, stores access and admin tokens in
 * FeignConfig, then asks DepartmentAPI for the profile and the full user record to build a
 * KmsUser. success and error wrap results in Resource, and the exception handlers turn thrown
 * exceptions into error Resources with matching HTTP statuses.
 */
package com.almevio.km.common.controller;

import cn.myapps.common.util.Security;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.almevio.conf.DepartmentAPI;
import com.almevio.conf.FeignConfig;
import com.almevio.km.common.exception.ForbiddenException;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.exception.ResourceNotFoundException;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.common.model.ResultWarp;
import com.almevio.km.user.model.KmsUser;
import com.almevio.km.user.model.Profile;
import com.almevio.login.model.User;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

public abstract class AbstractBaseController {

	/**
	 * Spring injects proxies for the request, response and session, so each call on these fields
	 * reaches the current request.
	 */
	@Autowired
	protected HttpServletRequest request;
	
	@Autowired
    protected HttpServletResponse response;
	
	@Autowired
	protected HttpSession session;
	
	@Autowired
	protected DepartmentAPI userAPI;
	
	protected KmsUser kmsUser;

	public KmsUser getUser() throws Exception {
		KmsUser kmsUser = null;
		if (kmsUser != null) {
		}
		String userId = Security.getUserIdFromToken(request);
		// Tokens for the caller and for the admin id in the same request are set before any
		// userAPI call below.
		FeignConfig.ACCESS_TOKEN.set(Security.getToken(userId));
		FeignConfig.ADMIN_TOKEN.set(Security.getToken(Security.getAdminIdFromToken(request)));
		
		Profile profile = userAPI.myprofile().getData();

		// The profile supplies only the id; the full User record is fetched by it, and a null
		// record leads to UnauthorizedException.
		User userVo = userAPI.getUserById(profile.getId()).getData();
		if (userVo != null) {
			kmsUser = new KmsUser(userVo);
		}
		if (kmsUser == null) {
			throw new UnauthorizedException("无权访问，请先登录系统");
		}
		// The domain name comes from the profile, not from the User record.
		kmsUser.setDomainName(profile.getDomainName());
		
		// With no domainid, the user is fetched again by its own id and a new KmsUser is built
		// from that record.
		if(kmsUser.getDomainid()==null){
			User userVo1 = userAPI.getUserById(kmsUser.getId()).getData();
			if (userVo1 != null) {
				kmsUser = new KmsUser(userVo1);
			}
		}

		if (kmsUser == null) {
			throw new UnauthorizedException("无权访问，请先登录系统");
		}
		return kmsUser;
	}
	
	public KmsUser getUserByUserId (String userId) throws Exception {
		KmsUser kmsUser = null;
		// Only the access token is set here, not the admin token.
		FeignConfig.ACCESS_TOKEN.set(Security.getToken(userId));
		
		ResultWarp<User> kmsUserRw = userAPI.getUserById(userId);
		
		User userVo = kmsUserRw.getData();
		if (userVo != null) {
			kmsUser = new KmsUser(userVo);
		}
		if (kmsUser == null) {
			throw new UnauthorizedException("无权访问，请先登录系统");
		}
		return kmsUser;
	}

	protected Resource success(String errmsg, Object data) {
		// errcode 0 marks success; errmsg carries a message and errors stays null.
		return new Resource(0, errmsg, data, null);
	}

	protected Resource error(int errcode, String errmsg, List<Object> errors) {
		return new Resource(errcode, errmsg, null, errors);
	}

	/**
	 * NON_EMPTY leaves null or empty fields, such as data in an error reply or errors in a success
	 * reply, out of the JSON.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public class Resource implements Serializable {

		private static final long serialVersionUID = 2315158311944949185L;
		private int errcode;
	    private String errmsg;
	    private Object data;
	    private List<Object> errors;
	    
	    public Resource() {
		}
	    
	    public Resource(int errcode, String errmsg, Object data, List<Object> errors){
			this.errcode = errcode;
			this.errmsg = errmsg;
			this.data = data;
			this.errors = errors;
		}
		public int getErrcode() {
			return errcode;
		}
		public void setErrcode(int errcode) {
			this.errcode = errcode;
		}
		public String getErrmsg() {
			return errmsg;
		}
		public void setErrmsg(String errmsg) {
			this.errmsg = errmsg;
		}
		public Object getData() {
			return data;
		}
		public void setData(Object data) {
			this.data = data;
		}
		public List<Object> getErrors() {
			return errors;
		}
		public void setErrors(List<Object> errors) {
			this.errors = errors;
		}
	}

	private Resource resourceValue;

	public Resource getResourceValue() {
		return resourceValue;
	}

	public void setResourceValue(Resource resourceValue) {
		this.resourceValue = resourceValue;
	}

	/**
	 * Each handler puts the same number in errcode as its HTTP status; UnauthorizedException maps
	 * to 403, like ForbiddenException.
	 */
	@ExceptionHandler(InvalidRequestException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public Resource resourceNotFound(InvalidRequestException e) {
		return error(400, e.getMessage(), null);
	}

	@ExceptionHandler(UnauthorizedException.class)
	@ResponseStatus(HttpStatus.FORBIDDEN)
	public Resource unauthorizedException(UnauthorizedException e) {
		return error(403, e.getMessage(), null);
	}
	
	@ExceptionHandler(ForbiddenException.class)
	@ResponseStatus(HttpStatus.FORBIDDEN)
	public Resource forbiddenException(ForbiddenException e) {
		return error(403, e.getMessage(), null);
	}

	@ExceptionHandler(ResourceNotFoundException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	public Resource resourceNotFound(ResourceNotFoundException e) {
		return error(404, e.getMessage(), null);
	}

	/**
	 * Spring picks the most specific handler, so this catches only exceptions the handlers above
	 * do not match, prints the stack trace, and returns 500 with the message.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public Resource error(Exception e) {
		e.printStackTrace();
		return error(500, e.getMessage(), null);
	}

}
