/*
 * Exposes REST endpoints under /api/kms/realms to create, update, delete and list knowledge realms
 * and to check whether the current user subscribes to a realm. Handlers take the domain from the
 * logged-in user where needed, delegate to the realm or subscription service and wrap the result
 * with the base controller's success or error.
 */
package com.almevio.km.kmap.realm.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.common.exception.InvalidRequestException;
import com.almevio.km.common.model.DataPackage;
import com.almevio.km.kmap.realm.model.KnowledgeRealm;
import com.almevio.km.kmap.realm.service.KnowledgeRealmService;
import com.almevio.km.sub.subscription.service.SubscriptionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/kms")
public class KnowledgeRealmController extends AbstractBaseController {

	@Autowired
	private KnowledgeRealmService service;
	@Autowired
	private SubscriptionService subscriptionService;
	/**
	 * 添加领域
	 * @param realm
	 * @return
	 * @throws Exception
	 */
	@PostMapping(path = "/realms", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource createRealm(@RequestBody KnowledgeRealm realm) throws Exception {
		// A null body returns an error resource rather than throwing.
		if(realm == null){
			return error(new InvalidRequestException("团队数据为空"));
		}
		// The domain always comes from the logged-in user, overriding any value sent in the body.
		realm.setDomainId(this.getUser().getDomainid());
		service.create(realm);
		// Returns the same object passed to create, so fields create sets on it appear in the
		// response.
		return success("ok", realm);
	}

	/**
	 * 修改知识领域
	 * @param realm
	 * @return
	 * @throws Exception
	 */
	@PutMapping(path = "/realms", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource updateRealm(@RequestBody KnowledgeRealm realm) throws Exception {
		// Only name and order number are copied onto the stored realm; any other fields in the
		// body are ignored.
		KnowledgeRealm existingRealm = (KnowledgeRealm) service.find(realm.getId());
		existingRealm.setName(realm.getName());
		existingRealm.setOrderNo(realm.getOrderNo());
		KnowledgeRealm updatedRealm = (KnowledgeRealm) service.update(existingRealm);
		return success("ok", updatedRealm);
	}  
 
	/**
	 * 删除知识领域
	 * @param select
	 * @return
	 * @throws Exception
	 */
	@DeleteMapping(path = "/realms", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource deleteRealms(@RequestBody String[] select) throws Exception {
		// The body is an array of realm ids, all handed to the service in one call.
		service.delete(select);
		return success("ok", true);
	}
	/**
	 * 查询知识领域列表
	 * @param linesPerPage
	 * @param pageNo
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/realms", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getRealms(@RequestParam String linesPerPage, @RequestParam String pageNo) throws Exception {
		// Paging values arrive as strings; blank ones return an error, while non-numeric ones make
		// Integer.valueOf throw NumberFormatException.
		if (StringUtils.isBlank(linesPerPage) || StringUtils.isBlank(pageNo)){
			return error(new InvalidRequestException("每页显示的条数为空或者现在页数为空"));
		}
		// The service takes the domain, then the page number, then the page size.
		DataPackage<KnowledgeRealm> dataPackage = service.queryRealms(this.getUser().getDomainid(), Integer.valueOf(pageNo), Integer.valueOf(linesPerPage));
		return success("ok", dataPackage);
	}


	/**
	 * 获取领域下拉列表
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/realms/list", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getRealms() throws Exception {
		List<KnowledgeRealm> listReals = service.listRealms(this.getUser().getDomainid());
		return success("ok", listReals);
	}

	/**
	 * 判断是否订阅过知识领域
	 * @param realmId
	 * @return
	 * @throws Exception
	 */
	@GetMapping(path = "/realms/{realmId}/isSubscription", produces = "application/json;charset=UTF-8")
	@ResponseStatus(HttpStatus.OK)
	public Resource getIsSubscription(@PathVariable String realmId) throws Exception {
		// The boolean is wrapped in a map so the response body is an object with an isSubscription
		// key.
		boolean isSubscription = subscriptionService.isSubscription(realmId, getUser());
		Map<String,Object> maps = new HashMap<>();
		maps.put("isSubscription",isSubscription);
		return success("ok", maps);
	}
}
