/*
 * Wraps the given string in an ExternalContentId without any lookup, so extraction never yields
 * null.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;

public class ContentIdParserExternalIdAlwaysReturnsId implements ContentIdParser {
	
	public ContentId extractContentId(String contentIdString) {
		
		return new ExternalContentId(contentIdString);
		
	}	

}
