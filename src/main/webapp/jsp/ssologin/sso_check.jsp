<%@ page import="com.zalmetra.nes.filter.SSOUtil" %><%
	// hands the visitor on to the SSO server; _h stays as the filter GBK URL-encoded it
	String query = request.getQueryString();
	response.sendRedirect(SSOUtil.getSsoServerUrl() + (query == null ? "" : "?" + query));
%>
