package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;

/**
 * Interface for a class which extracts ContentId from a string
 * 
 *
 */
public interface ContentIdParser {
	
	/**
	 * Parses a content Id from the given string.
	 * @param externalId The string used to extract the content Id from.
	 * @return The parsed content Id, or null if the parser doesn't find one.
	 */
	public ContentId extractContentId(String externalId);	
	
	
	
	

}
