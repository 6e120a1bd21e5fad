/*
 * Guards web requests with a cookie-based single sign-on check. init reads filter parameters,
 * falling back to built-in defaults, and stores them in SSOUtil's static map. doFilter reads them
 * back on each request, so init must run first. A request passes when every configured credential
 * cookie has a non-blank value, or when its URL contains the check page path. Otherwise a session
 * marker decides between redirecting to the check page and letting the request through once.
 */
package com.zalmetra.nes.filter;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SSOFilter implements Filter {

	protected PrintStream log = System.out;
	/**
	 * Starts true so init's own messages print; init turns it off only when the devMode parameter
	 * is "false", ignoring case and surrounding spaces.
	 */
	protected boolean devMode = true;

	private static final String INIT_SSO_SERVER_URL = "ssoServerUrl";

	private static final String INIT_SSO_CHECK_URL = "ssoCheckUrl";

	private static final String INIT_COOKIE_NAMES = "cookieNames";

	private static final String INIT_LOGOUT_DOMAINS = "logoutDomains";

	private static final String INIT_DEV_MODE = "devMode";

	private static final String DEF_SSO_SERVER_URL = "http://login.example";

	private static final String DEF_SSO_CHECK_URL = "/jsp/ssologin/sso_check.jsp";

	private static final String DEF_COOKIE_NAMES[] = { "EEnet_User",
			"EEnet_Pwd" };

	private static final String DEF_LOGOUT_DOMAINS = ".portal-one.example,.portal-two.example,.portal-three.example";

	public void init(FilterConfig config) throws ServletException {
		debug("init...");
		String ssoServerUrl = null;
		String ssoCheckUrl = null;
		String cookieNames[] = null;
		String logoutDomains = null;

		// SSO服务器地址

		String serverUrl = config.getInitParameter(INIT_SSO_SERVER_URL);
		if (serverUrl != null && !"".equals(serverUrl.trim())) {
			ssoServerUrl = serverUrl;
			debug("init ssoServerUrl : " + ssoServerUrl);
		} else {
			ssoServerUrl = DEF_SSO_SERVER_URL;
			debug("using default ssoServerUrl : " + ssoServerUrl);
		}
		SSOUtil.setSsoServerUrl(ssoServerUrl);

		// SSO登陆检测页面地址

		String checkUrl = config.getInitParameter(INIT_SSO_CHECK_URL);
		if (checkUrl != null && !"".equals(checkUrl.trim())) {
			ssoCheckUrl = checkUrl;
			debug("init ssoCheckUrl : " + ssoCheckUrl);
		} else {
			ssoCheckUrl = DEF_SSO_CHECK_URL;
			debug("using default ssoCheckUrl : " + ssoCheckUrl);
		}
		SSOUtil.setSsoCheckUrl(ssoCheckUrl);

		// 登陆凭证COOKIE名称

		String cookieNamesString = config.getInitParameter(INIT_COOKIE_NAMES);
		if (cookieNamesString != null && !"".equals(cookieNamesString.trim())) {
			// Entries are not trimmed, so "a, b" yields the names "a" and " b".
			cookieNames = cookieNamesString.split(",");
			debug("init cookieNames : " + cookieNamesString);
		} else {
			cookieNames = DEF_COOKIE_NAMES;
			debug("using default cookieNames : " + "EEnet_User,EEnet_Pwd");
		}
		SSOUtil.setCookieNames(cookieNames);

		// 需要退出的子系统列表（当前不使用，始终为null）

		String logoutDomainsString = config
				.getInitParameter(INIT_LOGOUT_DOMAINS);
		// The parameter only changes the log message; the local logoutDomains is never assigned,
		// and the null stored here is what lets doFilter run its cookie check.
		if (logoutDomainsString != null && !"".equals(logoutDomainsString.trim())) {
			debug("init logoutDomains : " + logoutDomains);
		} else {
			debug("using default logoutDomains : " + "null, NO_USE["
					+ DEF_LOGOUT_DOMAINS + "]");
		}
		SSOUtil.setLogoutDomains(logoutDomains);

		String devModeString = config.getInitParameter(INIT_DEV_MODE);
		if (devModeString != null
				&& "false".equalsIgnoreCase(devModeString.trim())) {
			devMode = false;
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		debug("start...");
		boolean checked = false;
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = null;
		HttpSession session = request.getSession();

		// Marks a session that was just redirected to the check page, so the next unauthenticated
		// request is let through instead of being redirected again.
		final String sssAttr = "_SSO_SESSION_SCT";
		boolean sssFlag = session.getAttribute(sssAttr) != null;

		debug("SessionId : " + session.getId());

		// 打印检验前COOKIE信息

		showCookie(request);

		// 检验是否需要登录

		if (SSOUtil.getLogoutDomains() == null) {
			// checked becomes true only when the last name is found, and any missing name resets
			// it and stops the loop. With names EEnet_User,EEnet_Pwd and only EEnet_User sent, i=0
			// passes, i=1 fails, and checked stays false.
			for (int i = 0; i < SSOUtil.getCookieNames().length; i++) {
				String cookieName = SSOUtil.getCookieNames()[i];
				if (isExist(request, cookieName)) {
					if (i == SSOUtil.getCookieNames().length - 1) {
						checked = true;
						// A fully logged-in request clears any leftover marker, so a later loss of
						// cookies triggers a fresh redirect.
						if (sssFlag) {
							session.removeAttribute(sssAttr);
							debug("clear session attribute : " + sssAttr);
						}
					}
				} else {
					checked = false;
					break;
				}
			}
		}

		// Url检查页面，不需要登录
		if (request.getRequestURL().indexOf(SSOUtil.getSsoCheckUrl()) > -1) {
			debug("request.getRequestURL() : " + request.getRequestURL());
			checked = true;
		}

		// 如果COOKIE不符合条件，需要登录
		if (!checked) {
			// Alternates per session: the first unauthenticated request sets the marker and
			// redirects, the next clears it and passes, and the third redirects again.
			if (!sssFlag) {
				StringBuffer responseUrl = new StringBuffer(
						SSOUtil.getSsoCheckUrl());
				StringBuffer url = new StringBuffer("");
				url.append(request.getRequestURL());
				if (request.getQueryString() != null) {
					url.append("?").append(request.getQueryString());
				}
				session.setAttribute(sssAttr, session.getId());
				debug("add session attribute : " + sssAttr);
				response = (HttpServletResponse) res;
				response.sendRedirect(responseUrl.append("?_h=").append(
						URLEncoder.encode(url.toString(), "GBK")).toString());
				debug("end...");
				return;
			} else {
				session.removeAttribute(sssAttr);
				debug("clear session attribute : " + sssAttr);
			}
		}

		chain.doFilter(req, res);
		debug("end...");
		return;
	}

	public void destroy() {
		// devMode is cleared first, so debug (including this call) prints nothing and never
		// touches the log that is nulled next.
		devMode = false;
		debug("destroy...");
		log = null;
	}

	/**
	 * Returns the value of the first cookie with this name, or defValue when the name is blank, no
	 * cookie matches, or the matching value is blank.
	 */
	private String getCookieValue(HttpServletRequest request, String name,
			String defValue) {
		String value = defValue;
		if (name != null && !"".equals(name.trim())) {
			String val = null;
			Cookie acookies[] = request.getCookies();
			if (acookies != null && acookies.length > 0) {
				for (int i = 0; i < acookies.length; i++) {
					Cookie cookie = acookies[i];
					String nam = cookie.getName();
					if (nam != null && name.equals(nam)) {
						val = cookie.getValue();
						break;
					}
				}
			}
			if (val != null && !"".equals(val.trim())) {
				value = val;
			}
		}
		return value;
	}

	/**
	 * Because the default is "", a cookie whose value is only whitespace counts as missing.
	 */
	private boolean isExist(HttpServletRequest request, String cookieName) {
		boolean exist = false;
		String cookieValue = getCookieValue(request, cookieName, "");
		if (!"".equals(cookieValue)) {
			exist = true;
		}
		return exist;
	}

	private void showCookie(HttpServletRequest request) {
		Cookie acookies[] = request.getCookies();
		debug("\n\n Show Cookie :");
		if (acookies != null && acookies.length > 0) {
			for (int i = 0; i < acookies.length; i++) {
				Cookie cookie = acookies[i];

				String name = cookie.getName();
				// cookie values may hold credentials, so they are masked
				debug(name + " : ******");
			}
			debug("\n\n");
		} else {
			debug("no cookie!");
		}
	}

	/**
	 * Prefixes each message with the time and class name, and prints only while devMode is true.
	 */
	private void debug(String message) {
		if (devMode)
			log.println(new Date() + " " + getClass().getName() + " "
					+ message);
	}
}
