/*
 * Exercises SSOFilter through Spring mock servlet objects: init copies filter parameters into the
 * static settings held by SSOUtil, and doFilter either hands a request on to the chain or
 * redirects it to the check page. JUnit recreates the fields for each test, but SSOUtil is static,
 * so its values carry across tests unless init overwrites them. Every request built here shares
 * one session, so a test can see the marker the filter leaves between a redirect and the next
 * request. passes runs one request and keeps its response for redirect checks.
 */
package com.zalmetra.nes.filter;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class SSOFilterTest {

	/**
	 * Session attribute that the filter sets when it redirects to the check page and removes once
	 * a request is let through.
	 */
	private static final String MARKER = "_SSO_SESSION_SCT";

	private SSOFilter filter = new SSOFilter();
	private MockFilterConfig config = new MockFilterConfig();
	private MockHttpSession session = new MockHttpSession();
	private MockHttpServletResponse response;
	private ByteArrayOutputStream trace = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		// Autoflush is on, so the filter's trace text reaches the in-memory buffer at once and
		// tests can read it.
		filter.log = new PrintStream(trace, true);
		filter.init(config);
	}

	private MockHttpServletRequest request(String uri, Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setSession(session);
		request.setCookies(cookies);
		return request;
	}

	/** runs the request through the filter; true when it reached the chain */
	private boolean passes(MockHttpServletRequest request) throws Exception {
		response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		// The mock chain records a request only when the filter calls it, so null means the filter
		// stopped the request, for example with a redirect.
		return chain.getRequest() != null;
	}

	@Test
	public void initPutsParamsIntoSSOUtil() throws Exception {
		config.addInitParameter("ssoServerUrl", "http://sso.test/");
		config.addInitParameter("ssoCheckUrl", "/check.jsp");
		config.addInitParameter("cookieNames", "A,B,C");
		config.addInitParameter("logoutDomains", ".a.test");
		filter.init(config);
		assertEquals("http://sso.test/", SSOUtil.getSsoServerUrl());
		assertEquals("/check.jsp", SSOUtil.getSsoCheckUrl());
		assertArrayEquals(new String[] { "A", "B", "C" }, SSOUtil.getCookieNames());
		assertNull(SSOUtil.getLogoutDomains());
	}

	@Test
	public void initFallsBackToDefaultsForMissingOrBlankParams() throws Exception {
		// Stale values are set first, so the assertions prove that init replaced them rather than
		// leaving earlier state.
		SSOUtil.setSsoServerUrl("old");
		SSOUtil.setSsoCheckUrl("old");
		SSOUtil.setCookieNames(null);
		// A value of only spaces is treated like a missing parameter and falls back to the
		// default.
		config.addInitParameter("ssoServerUrl", " ");
		config.addInitParameter("cookieNames", "");
		filter.init(config);
		assertEquals("http://login.example", SSOUtil.getSsoServerUrl());
		assertEquals("/jsp/ssologin/sso_check.jsp", SSOUtil.getSsoCheckUrl());
		assertArrayEquals(new String[] { "EEnet_User", "EEnet_Pwd" }, SSOUtil.getCookieNames());
	}

	@Test
	public void signedInVisitorPassesAndOldMarkerIsCleared() throws Exception {
		session.setAttribute(MARKER, "old");
		assertTrue(passes(request("/app", new Cookie("EEnet_User", "alice"), new Cookie("EEnet_Pwd", "secret"))));
		assertNull(session.getAttribute(MARKER));
	}

	@Test
	public void missingOrBlankCookieIsNotSignedIn() throws Exception {
		assertFalse(passes(request("/app", new Cookie("EEnet_Pwd", "secret"))));
		// Clears the marker left by the first redirect; otherwise the second request would pass as
		// the return visit.
		session.clearAttributes();
		assertFalse(passes(request("/app", new Cookie("EEnet_User", "alice"), new Cookie("EEnet_Pwd", " "))));
	}

	@Test
	public void visitorWithoutCookiesGoesToCheckPageOnceThenPasses() throws Exception {
		MockHttpServletRequest first = request("/app");
		// The two non-ASCII characters become four percent-encoded bytes, and the whole URL,
		// scheme and host included, is encoded into _h.
		first.setQueryString("q=\u4e2d\u6587");
		assertFalse(passes(first));
		assertEquals("/jsp/ssologin/sso_check.jsp?_h=http%3A%2F%2Flocalhost%2Fapp%3Fq%3D%D6%D0%CE%C4",
				response.getRedirectedUrl());
		assertNotNull(session.getAttribute(MARKER));
		// The shared session now holds the marker, so a second request without cookies passes and
		// the marker is removed.
		assertTrue(passes(request("/app")));
		assertNull(session.getAttribute(MARKER));
	}

	@Test
	public void checkPagePassesWithoutCookies() throws Exception {
		assertTrue(passes(request("/jsp/ssologin/sso_check.jsp")));
	}

	@Test
	public void devModeTracesCookieNamesNotValuesAndFalseSilencesIt() throws Exception {
		// devMode is not set yet here, and tracing still happens, so it is on by default.
		passes(request("/app", new Cookie("EEnet_User", "alice")));
		assertTrue(trace.toString().contains("EEnet_User : ******"));
		assertFalse(trace.toString().contains("alice"));
		config.addInitParameter("devMode", "false");
		filter.init(config);
		trace.reset();
		passes(request("/app", new Cookie("EEnet_User", "alice")));
		assertEquals("", trace.toString());
	}
}
