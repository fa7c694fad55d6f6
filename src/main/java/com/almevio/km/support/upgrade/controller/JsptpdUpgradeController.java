/*
 * Offers two maintenance endpoints that run the upgrade service's upgrade and index rebuild and
 * report the outcome as plain text.
 */
package com.almevio.km.support.upgrade.controller;

import com.almevio.km.common.controller.AbstractBaseController;
import com.almevio.km.support.upgrade.service.JsptpdUpgradeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 项目升级用的控制层代码
 * 
 *
 */
@Controller
@RequestMapping("/api")
public class JsptpdUpgradeController extends AbstractBaseController {
	@Autowired
	JsptpdUpgradeService service;
	@RequestMapping(value = "/kms/jsptpd/upgrade")
	@ResponseBody
	public String upgrade() throws Exception {
		String result = "success";
		// Failures are caught and their message is returned as the response body instead of
		// "success", so the endpoint answers normally even when the step fails; an exception
		// without a message gives a null body.
		try {
			service.upgrade();
		} catch (Exception e) {
			result = e.getMessage();
		}
		return result;
	}
	
	@RequestMapping(value = "/kms/jsptpd/rebuildindex")
	@ResponseBody
	public String rebuildIndex() throws Exception {
		String result = "success";
		try {
			service.rebuildIndex();
		} catch (Exception e) {
			result = e.getMessage();
		}
		return result;
	}
}
