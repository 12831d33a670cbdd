package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdParseResult;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdParseResultImpl;
import com.dorvavia.cm.webservice.requesthandler.parser.ContentIdPathParser;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ContentIdParserImpl implements ContentIdParser, ContentIdParserComplex, ContentIdPathParser {

	protected static Logger LOG = LogUtil.getLog();
	
	/**
	 * Extracts the content Id from the request. This method assumes that the content id is 
	 * the last part of the path info in the HttpServletRequest. Override to fetch the
	 * content id from another part of the request.  
	 * @param request The request used to extract the content Id from.
	 */	
	public ContentId extractContentId(HttpServletRequest request) {
		String path = request.getPathInfo();

		return extractContentIdFromPath(path);
	}
	
	public ContentId extractContentIdFromURI(String uri){
		return extractContentIdFromPath(uri);
	}

	public ContentId extractContentIdFromPath(String path) {
		if (path == null) {
			return null;
		}
		
		// Keeps the segment after the last slash. Without a slash, lastIndexOf gives -1 and the
		// whole path is used. For example, "/a/b/x" gives "x", and a trailing slash gives "",
		// hence null.
		String contentIdString = path.substring(path.lastIndexOf("/") + 1);

		return extractContentId(contentIdString);
	}

	public ContentId extractContentId(String contentIdString) {
		ContentId contentId = null;
		if (contentIdString != null && contentIdString.length() > 0) {
			try {
				// Null or empty input gives null. Strings ContentIdFactory cannot parse become
				// external ids, so a non-empty string never yields null.
				contentId = ContentIdFactory.createContentId(contentIdString);
			} catch (Exception e) {
				contentId = new ExternalContentId(contentIdString);
			}
		}
		
		return contentId;
	}

	public ContentIdParseResult createContentIdParseResult(String path) {
		ContentId contentId = extractContentIdFromPath(path);
				
		return new ContentIdParseResultImpl(contentId, ""); 
	}

	
}
