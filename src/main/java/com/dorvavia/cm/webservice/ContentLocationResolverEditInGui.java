/*
 * Resolves content to an absolute URI that opens it for editing in the GUI, built by
 * ContentLocationUtil from the request's scheme, host, port and context path.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

public class ContentLocationResolverEditInGui implements ContentLocationResolver {

	public String getLocationForContent(ContentId versionedContentId, String pathAfterContent, HttpServletRequest request) {
		try {
			// A null or empty path after content is allowed; anything else throws
			// IllegalArgumentException.
			if (pathAfterContent != null && pathAfterContent.length() > 0) {
				throw new IllegalArgumentException("Can't handle path after content in GUI link");
			}
			
			return ContentLocationUtil.getEditInGuiURI(null, versionedContentId, request);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Couldn't create link for editing in GUI", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("JVM doesn't support UTF-8!", e);
		}
	}

}
