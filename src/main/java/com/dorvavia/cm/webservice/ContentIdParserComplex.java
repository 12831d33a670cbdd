package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;

import javax.servlet.http.HttpServletRequest;

/**
 * Extracts a content id from a whole request or from a URI string. Implementations return null
 * when nothing is found instead of throwing.
 */
public interface ContentIdParserComplex {
	
	/**
	 * Parses a content Id from the HttpServletRequest. Implementations are free to choose 
	 * which part of the request they parse. 
	 * @param request The request used to extract the content Id from.
	 * @return The parsed content Id, or null if the parser doesn't find one.
	 */
	public ContentId extractContentId(HttpServletRequest request);
		
	/**
	 * Parses a content Id from a uri. Implementations are free to use which part of the uri
	 * they choose 
	 * @param uri The uri used to extract the content Id from.
	 * @return The parsed content Id, or null if the parser doesn't find one.
	 */
	public ContentId extractContentIdFromURI(String uri);
	

}
