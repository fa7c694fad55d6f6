/*
 * Exposes REST endpoints under /api/kms/subscriptions that let the logged-in user subscribe to
 * content, unsubscribe from several content ids at once, and page through their own subscriptions.
 * Each handler takes the caller from getUser() and passes the work to the injected
 * SubscriptionService.
 */
package com.almevio.km.sub.subscription.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.exception.UnauthorizedException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.sub.subscription.model.Subscription;
import com.almevio.km.sub.subscription.service.SubscriptionService;
import com.almevio.km.user.model.KmsUser;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/kms")
public class SubscriptionController extends AbstractBaseController {
	
	@Autowired
	private SubscriptionService service;	
	
	/**
     * 订阅
     * @param subscription
     * @return
     * @throws Exception
     */
    @PostMapping(path = "/subscriptions", produces = "application/json;charset=UTF-8")
    @ResponseStatus(value = HttpStatus.OK)
    public Resource createSubscription(@RequestBody Subscription subscription) throws Exception {
    	// A blank content name is answered with an error resource instead of an exception, and
    	// nothing is stored.
    	if(StringUtils.isBlank(subscription.getContentName())){
			return error(new InvalidRequestException("专委会为空，请企业知识管理员先创建"));
        }else{
        	// The owner always comes from the session user, so any userId sent in the body is
        	// overwritten before the service stores it; the response echoes the subscription as it
        	// was passed to the service.
        	subscription.setUserId(getUser().getId());
        	service.create(subscription);
        	return success("ok", subscription);
        }        
    }


    /**
     * 取消订阅
     * @param select
     * @return
     * @throws Exception
     */
    @DeleteMapping(path = "/subscriptions", produces = "application/json;charset=UTF-8")
    @ResponseStatus(value = HttpStatus.OK)
    public Resource deleteSubscriptions(@RequestBody String[] select) throws Exception {
    	KmsUser user = getUser();
    	// Each id removes only rows owned by the current user; an empty array deletes nothing and
    	// still reports true, as do ids with no matching row.
    	for (String contentId : select) {
    		service.deleteByUserIdAndContentId(user.getId(), contentId);
    	}
    	return success("ok", true);
    }

    /**
     * 用户订阅内容查询
     * @return
     * @throws Exception
     */
    @GetMapping(path = "/subscriptions", produces = "application/json;charset=UTF-8")
    @ResponseStatus(value = HttpStatus.OK)
    public Resource querySubscriptions(@RequestParam String userId, @RequestParam String linesPerPage,@RequestParam String pageNo) throws Exception {
    	// The userId parameter has to match the session user, so it can only select the caller's
    	// own subscriptions; any other id ends in UnauthorizedException before the service is
    	// called.
    	if (!getUser().getId().equals(userId)) {
    		throw new UnauthorizedException("只能查询自己的订阅");
    	}
    	// The paging values arrive as strings; Integer.valueOf throws NumberFormatException for
    	// non-numeric input such as "ten".
    	DataPackage<Subscription> packages = service.query(userId, Integer.valueOf(linesPerPage), Integer.valueOf(pageNo));
    	return success("ok", packages);
    }
}
