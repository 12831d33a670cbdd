/*
 * Builds a lookup path for content under one fixed service name, joining the request's context
 * path and servlet path, the service, the id and any path after content.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;

import javax.servlet.http.HttpServletRequest;

/**
 * Content location resolver that creates lookup path with a fixed service name. That is:
 * 
 * /<servlet_name_at_open_cm>/<service_name>/<content_id>/<path_after_content>
 * 
 *
 */
public class ContentLocationResolverFixedService implements
		ContentLocationResolver {

	private final String service;

	public ContentLocationResolverFixedService(String service) {
		this.service = service;		
	}
	
	public String getLocationForContent(ContentId versionedContentId,
			String pathAfterContent, HttpServletRequest request) {
		
		StringBuilder location = new StringBuilder();
		
		location.append(request.getContextPath());
		location.append(request.getServletPath());
		location.append("/").append(service);
		location.append("/");
		
		// External ids contribute their external id string, other ids their content id string;
		// either is appended without URL encoding.
		if (versionedContentId instanceof ExternalContentId) {
			location.append(((ExternalContentId) versionedContentId).getExternalId());
		}
		else {
			location.append(versionedContentId.getContentIdString());
		}
		
		// Appended with no separator, so for example service "feed", id "1.5" and path "/x" end in
		// "/feed/1.5/x".
		if (pathAfterContent != null && pathAfterContent.length() > 0) {
			location.append(pathAfterContent);
		}
		
		return location.toString();
	}
}
