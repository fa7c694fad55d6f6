/* Stand-in for the myapps platform's cn.myapps.authtime.common.service.AuthTimeServiceManager: the signed-in user from the token. */
package cn.myapps.authtime.common.service;

import cn.myapps.base.web.WebUser;
import cn.myapps.common.util.Security;

import javax.servlet.http.HttpServletRequest;

public class AuthTimeServiceManager {

    /**
     * 当前登录用户 (accessToken 中的用户); 未登录时为 null
     */
    public static WebUser getWebUser(HttpServletRequest request) {
        String userId = Security.getUserIdFromToken(request);
        return userId == null ? null : new WebUser(userId);
    }
}
