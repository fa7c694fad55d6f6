/*
 * Guards each request by checks that run in order. Files under /kms/uploads requested by an iPhone
 * or agentless client are served directly by FileDownloadServlet. Paths matched by isExcludeURI
 * pass through untouched, and mode=app requests get a new accessToken cookie. Any other request
 * must carry a token that yields a user id, which is renewed near expiry, or it gets 401.
 */
package com.almevio.km.security;

import cn.myapps.base.web.servlet.FileDownloadServlet;
import cn.myapps.common.util.Security;
import cn.myapps.common.util.StringUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KmsSecurityFilter implements Filter {

	private static final long serialVersionUID = 1008045328822901315L;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest hreq = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		// 按解码、规范化并去掉路径参数后的路径判断，不用原始 URI
		String uri = hreq.getServletContext().getContextPath() + hreq.getServletPath()
				+ (hreq.getPathInfo() == null ? "" : hreq.getPathInfo());

		String userIdFormWeiXin = "";
		String agent = hreq.getHeader("USER-AGENT");
		// Needs /kms/uploads in the path, an agent that contains iPhone or is blank, and either an
		// excluded path or a token with a user id; FileDownloadServlet writes the response and the
		// chain is skipped.
		if ((uri.indexOf("/kms/uploads") != -1 && (!StringUtil.isBlank(agent) && agent.indexOf("iPhone") != -1)
				|| (uri.indexOf("/kms/uploads") != -1 && (StringUtil.isBlank(agent))))
				&& (isExcludeURI(uri, hreq) || !StringUtil.isBlank(Security.getUserIdFromToken(hreq)))) {
			FileDownloadServlet fileDownloadServlet = new FileDownloadServlet();
			fileDownloadServlet.doGet(hreq, resp);
			return;
		}

		if (isExcludeURI(uri, hreq)) {
			chain.doFilter(request, response);
			return;
		}

		// The cookie is scoped to path / so every later request carries it; the token is built
		// from the userId parameter as given.
		String mode = request.getParameter("mode");
		if (mode != null && mode.equals("app")) {
			String userId = request.getParameter("userId");
			String token = Security.getToken(userId);
			Cookie cookie = new Cookie("accessToken", token);
			cookie.setPath("/");
			resp.addCookie(cookie);
			chain.doFilter(request, response);
			return;
		}

		// 微信的第二次请求
		if (!StringUtil.isBlank(userIdFormWeiXin)) {
			String token = Security.getToken(userIdFormWeiXin);
			Cookie cookie = new Cookie("accessToken", token);
			cookie.setPath("/");
			resp.addCookie(cookie);
			chain.doFilter(request, response);
			return;
		}

		if (isExcludeURI(uri, hreq)) {
			chain.doFilter(request, response);
			return;
		}

		String id = null;
		try {
			id = Security.getUserIdFromToken(hreq);
			if (!StringUtil.isBlank(id)) {
				// A token is built whenever a user id is found but is sent only when under an hour
				// is left: an expiry 30 minutes away gives ttl 1,800,000 ms, below 3,600,000.
				String token = Security.getToken(id);
				// 解析token获取jwt过期时间
				long ttl = Security.getUserExpiresAtFromToken(hreq) - System.currentTimeMillis();
				// 如果token中jwt的过期时间距离现在不足一生成新的token,1小时
				if (ttl < 3600 * 1000) {
					Cookie cookie = new Cookie("accessToken", token);
					cookie.setPath("/");
					resp.addCookie(cookie);
				}
			}
		} catch (Exception e) {
			// Any exception while reading or renewing the token ends the request with 401 and no
			// chain call.
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		// Only a null id is refused; a blank id skips renewal yet still goes down the chain.
		if (id != null) {
			chain.doFilter(request, response);
		} else {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void destroy() {

	}

	/**
	 * decide to skip the url of exception
	 * 
	 * @param uri
	 * @param hreq
	 * @return
	 */
	private boolean isExcludeURI(String uri, HttpServletRequest hreq) {

		String adminloginurl = hreq.getContextPath() + "/admin";
		String admin = hreq.getContextPath() + "/domain.*"; // 正则表达式
		String loginurl = "/login.";
		String loginurl2 = hreq.getContextPath() + "/runtime/login.*";
		String kmUpload = hreq.getContextPath() + "/uploads/kms.*";
		String trayUrl = "/tray/service";// token
		String authtime = "/authtime";// token时效
		String jingeOffice = "service/OfficeServer";// 金格协作办公
		String shared = "/shared/";// 共享模块

		// The indexOf(...) > 0 checks need the fragment after the first character: with context
		// path /ctx, /ctx/shared/convert/pdf (index 4) is excluded. The matches checks cover the
		// whole URI, so the last one excludes any path ending in a listed static suffix, e.g.
		// /ctx/app/main.js.
		return uri.matches(
				"^.*actuator/health$") || uri.indexOf(shared) > 0
				|| uri.indexOf(loginurl) > 0 || uri.matches("^" + loginurl2) || uri.matches("^" + kmUpload)
				|| uri.matches("^" + adminloginurl) || uri.matches("^" + admin) || uri.indexOf(trayUrl) > 0
				|| uri.indexOf(authtime) > 0 || uri.indexOf(jingeOffice) > 0
				|| uri.matches(
						"^.*\\.jpg$|^.*\\.gif$|^.*\\.png$|^.*\\.ico$|^.*\\.js$|^.*\\.css$|^.*\\.map$|^.*\\.woff$|^.*\\.html$|^.*\\.properties$");

	}
}
