package com.dorvavia.cm.servlet.dispatcher.impl;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

public class FullLinksServletUrlMatcher {

	private final String fullLinkServletPath;

	public FullLinksServletUrlMatcher(String fullLinksServlet) {
		// A null path means there is no full-links servlet, so then no request matches.
		fullLinkServletPath = fullLinksServlet;
	}

	public boolean isMatching(HttpServletRequest request) {
		String urlString = request.getRequestURL().toString();
		URL url;
		try {
			url = new URL(urlString);
			return fullLinkServletPath != null && url.getPath().startsWith(fullLinkServletPath);
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
