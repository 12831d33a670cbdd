/*
 * Decorates another resolver by appending the current request's query string, prefixed with "?",
 * to whatever location the inner resolver returns for the same arguments.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;

import javax.servlet.http.HttpServletRequest;

public class ContentLocationResolverPreservingQueryParameters implements ContentLocationResolver {

	private final ContentLocationResolver resolver;

	public ContentLocationResolverPreservingQueryParameters(ContentLocationResolver resolver) {
		this.resolver = resolver;
	}
	
	public String getLocationForContent(ContentId versionedContentId, String pathAfterContent,
			HttpServletRequest request) {
		return resolver.getLocationForContent(versionedContentId, pathAfterContent, request) + getQueryString(request);
	}

	private String getQueryString(HttpServletRequest request) {

		String queryString = request.getQueryString();
		String queryStringWithPrefix;
		// A null or empty query string adds nothing, so no bare "?" is left; for example "a=1"
		// becomes "?a=1".
		if(queryString != null && !"".equals(queryString)) {
		  queryStringWithPrefix = "?" + queryString;
		} else {
		  queryStringWithPrefix = "";
		}
		return queryStringWithPrefix;
	}
	
}
