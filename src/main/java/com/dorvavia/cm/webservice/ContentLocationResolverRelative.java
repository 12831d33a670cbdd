/*
 * Builds a location of the form context path + servlet path + "/" + service + "/" + URL-encoded
 * id, followed by any path after content and, when enabled, a default revision parameter.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.html.CharConv;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns a location for a path, using a static service name. The location will
 * be of the following format: [servlet path]/some_service/[content id string of the content]. 
 * 
 *
 */
public class ContentLocationResolverRelative implements ContentLocationResolver {

	private final String _serviceName;
	/**
	 * When true, "?revision=1" is appended unless the path after content already contains
	 * "revision=".
	 */
	private final boolean _addRevisionParameter;

	public ContentLocationResolverRelative(String serviceName) {
		this(serviceName, false);
	}

	public ContentLocationResolverRelative(String serviceName, boolean addRevsionParameter) {
		_serviceName = serviceName;
		_addRevisionParameter = addRevsionParameter;
	}

	public String getLocationForContent(ContentId contentIdVersioned, String pathAfterContent, HttpServletRequest request) {

		String servletPath = request.getContextPath() + request.getServletPath();
		String contentIdString;
		// External ids use their external id string, other ids their content id string.
		if (contentIdVersioned instanceof ExternalContentId) {
			contentIdString = ((ExternalContentId) contentIdVersioned).getExternalId();
		}
		else {
			contentIdString = contentIdVersioned.getContentIdString();
		}
		
		try {
			// Only the id is encoded; the service name and the path after content are appended as
			// given.
			contentIdString = CharConv.urlEncodeWebPath(contentIdString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("JVM doesn't support UTF-8.");
		}
		
		StringBuilder sb = new StringBuilder(servletPath + "/" + _serviceName + "/" + contentIdString);

		if (pathAfterContent != null) {
			sb.append(pathAfterContent);
		}

		if (_addRevisionParameter) {
			// This is a plain substring search: for example "/x?revision=3" skips the default,
			// while null or "/x" gets "?revision=1" appended.
			if (pathAfterContent == null || pathAfterContent.indexOf("revision=") == -1) {
				sb.append("?revision=1");				
			}
		}
		
		return sb.toString();
	}

}
