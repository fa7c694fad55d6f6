/*
 * Lets the logged-in caller change their password or personal details by forwarding the JSON
 * request body to the userAPI client from AbstractBaseController. Before forwarding, each of the
 * three password fields is Base64-encoded and then rotated so that its first two characters move
 * to the end. The detail update forwards the parsed JSON object unchanged. getUser() runs first in
 * both handlers and its result is not used.
 */
package com.almevio.km.user.controller;

import cn.myapps.common.util.Security;

import com.alibaba.fastjson.JSONObject;
import com.almevio.km.common.controller.AbstractBaseController;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController("kmUserSetupController")
@RequestMapping(path = "/api/kms/usersetups", produces = "application/json;charset=UTF-8")
public class UserSetupController extends AbstractBaseController {
    @PostMapping(value = "/password")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "更新密码",notes = "更新密码")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "jsonStr", value="请求包体", required = true, paramType = "body", dataType =  "string")
    })
    public Resource setUserPassword(@RequestBody String jsonStr) throws Exception {

      getUser();
      // A body that is not a JSON object makes parseObject throw, so nothing is forwarded.
      JSONObject jsonObject = JSONObject.parseObject(jsonStr);
      String oldPassword = jsonObject.getString("oldPassword");
      String newpassword = jsonObject.getString("newpassword");
      String confirmPassword = jsonObject.getString("confirmPassword");
      // This is a raw map holding only the three transformed fields, under the same keys as the
      // request.
      Map map = new HashMap();
      
      // 密码先做BASE64编码，再把前两位移到末尾
      oldPassword=Security.encodeToBASE64(oldPassword);
	  // Rotation example: an encoded value "abcdef" is split into "ab" and "cdef" and stored as
	  // "cdefab". An encoded value shorter than two characters makes substring throw
	  // StringIndexOutOfBoundsException.
	  String lp=oldPassword.substring(0,2);
	  String rp=oldPassword.substring(2);
	  map.put("oldPassword", rp+lp);
	  
	  // The new and confirmation passwords get the same encode-and-rotate step, so any comparison
	  // between them further on sees equally transformed strings.
	  newpassword=Security.encodeToBASE64(newpassword);
	  String newlp=newpassword.substring(0,2);
	  String newrp=newpassword.substring(2);
	  map.put("newpassword", newrp+newlp);
	  
	  confirmPassword=Security.encodeToBASE64(confirmPassword);
	  String conlp=confirmPassword.substring(0,2);
	  String conrp=confirmPassword.substring(2);
	  map.put("confirmPassword", conrp+conlp);
	  
      // The response carries an empty string, not the update's outcome. Any failure can only
      // surface as an exception.
      userAPI.doUpdateUserPassword(map);
      return success("ok","");
    }


	@PostMapping(value = "/detail")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "更新个人信息",notes = "更新个人信息")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "jsonStr", value="请求包体", required = true, paramType = "body", dataType =  "string")
	})
	public Resource setUserDetail(@RequestBody String jsonStr) throws Exception {
		getUser();
		JSONObject jsonObject = JSONObject.parseObject(jsonStr);
		// Every field the client sent is passed through; nothing here checks which fields are
		// present.
		userAPI.doUpdateUserDetail(jsonObject);
		return success("ok",null);
	}

  
    
    /**
     * Both private helpers hand straight to Security's password routines.
     */
    private String encrypt(final String s) throws Exception {
        return Security.encryptPassword(s);
    }
  
    private String decrypt(final String encrypted) {
        return Security.decryptPassword(encrypted);
    }
}
