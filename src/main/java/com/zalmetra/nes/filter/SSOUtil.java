/*
 * Keeps the SSO settings in one static map keyed by fixed strings, so all filter instances in the
 * class loader share them and the last init call wins. Getters return null until the matching
 * setter runs, and getCookieNames returns the same array that was stored.
 */
package com.zalmetra.nes.filter;

import java.util.HashMap;
import java.util.Map;

public class SSOUtil {

	/**
	 * A raw map that holds both Strings and a String[]; each getter casts to the type its setter
	 * stores.
	 */
	private static Map ssoMap = new HashMap();

	private static final String KEY_SSO_SERVER_URL = "SSO_SERVER_URL";

	private static final String KEY_SSO_CHECK_URL = "SSO_CHECK_URL";

	private static final String KEY_COOKIE_NAMES = "COOKIE_NAMES";

	private static final String KEY_LOGOUT_DOMAINS = "LOGOUT_DOMAINS";

	public static String getSsoCheckUrl() {
		return (String) ssoMap.get(KEY_SSO_CHECK_URL);
	}

	public static void setSsoCheckUrl(String ssoCheckUrl) {
		ssoMap.put(KEY_SSO_CHECK_URL, ssoCheckUrl);
	}

	public static String[] getCookieNames() {
		return (String[]) ssoMap.get(KEY_COOKIE_NAMES);
	}

	public static void setCookieNames(String[] cookieNames) {
		ssoMap.put(KEY_COOKIE_NAMES, cookieNames);
	}

	public static String getLogoutDomains() {
		return (String) ssoMap.get(KEY_LOGOUT_DOMAINS);
	}

	public static void setLogoutDomains(String logoutDomains) {
		ssoMap.put(KEY_LOGOUT_DOMAINS, logoutDomains);
	}

	public static String getSsoServerUrl() {
		return (String) ssoMap.get(KEY_SSO_SERVER_URL);
	}

	public static void setSsoServerUrl(String ssoServerUrl) {
		ssoMap.put(KEY_SSO_SERVER_URL, ssoServerUrl);
	}

}
