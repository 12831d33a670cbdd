package com.dorvavia.cm.servlet.dispatcher.impl;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

public class FullLinksServletUrlMatcher {

	private final String fullLinkServletPath;

	public FullLinksServletUrlMatcher(String fullLinksServlet) {
		// A null path becomes empty, and every path starts with the empty string, so then every
		// request matches.
		fullLinkServletPath = fullLinksServlet != null ? fullLinksServlet : "";
	}

	public boolean isMatching(HttpServletRequest request) {
		String urlString = request.getRequestURL().toString();
		URL url;
		try {
			url = new URL(urlString);
			return url.getPath().startsWith(fullLinkServletPath);
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
