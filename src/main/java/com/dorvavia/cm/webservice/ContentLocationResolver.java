package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for resolving where to find the content resource for the given content id 
 * 
 *
 */
public interface ContentLocationResolver {
	
	/**
	 * Returns the location for the contentId and the pathAfterContent. The implementation
	 * may use a request to get information. Note that the path after content can be null, in
	 * which case the user should assume that there is no path after content.
	 * @param pathAfterContent The path after the content. Null if there is no path after content.
	 */
	public String getLocationForContent(ContentId versionedContentId, String pathAfterContent, HttpServletRequest request);
}
