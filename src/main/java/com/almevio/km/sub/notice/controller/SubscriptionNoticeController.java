/*
 * Exposes REST endpoints under /api/kms for a user's subscription notices. A GET returns one page
 * of the caller's own notices, and a DELETE removes notices by id. Both delegate to
 * SubscriptionNoticeService and wrap the result with the inherited success helper.
 */
package com.almevio.km.sub.notice.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.sub.notice.model.SubscriptionNotice;
import com.almevio.km.sub.notice.service.SubscriptionNoticeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * 关注消息controller
 */
@RestController
@RequestMapping(path="/api/kms")
public class SubscriptionNoticeController extends AbstractBaseController{
	@Autowired  
	private SubscriptionNoticeService service;
	
	/**
	 * 根据多个条件查询用户关注信息(用户id,pageNo，linesPerPage)
	 * @param linesPerPage每页记录数
	 * @param pageNo跳转页数
	 * @param userId用户id
	 * @return
	 */
	@GetMapping(path="/subscriptions/notices",produces="application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource querySubscriptionNotices(
		@RequestParam String userId,
		@RequestParam String linesPerPage,
		@RequestParam String pageNo) throws Exception
	{
		// The userId in the request must equal the logged-in user's id. This check runs before the
		// paging strings are parsed, so a mismatched user gets UnauthorizedException even when the
		// paging values are malformed.
		if (!getUser().getId().equals(userId)) {
			throw new UnauthorizedException("只能查询自己的关注消息");
		}
		// linesPerPage and pageNo arrive as strings, and Integer.valueOf throws
		// NumberFormatException for non-numeric input such as pageNo=abc.
		DataPackage<SubscriptionNotice> packages = service.query(userId, Integer.valueOf(linesPerPage), Integer.valueOf(pageNo));
		return  success("ok", packages);
	}
	
	/**
	 * 删除用户关注消息
	 * @param select
	 * @return
	 * @throws Exception
	 */
	@DeleteMapping(path="/subscriptions/notices",produces="application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteSubscriptionNotices(
		@RequestBody String[] select) throws Exception {
		// The request body is a JSON array of notice ids, passed whole to the service.
		service.delete(select);
		return  success("ok", true);
	}

}
