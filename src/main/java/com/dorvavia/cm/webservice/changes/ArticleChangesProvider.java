/*
 * Contract for fetching changed content under a site, starting from a time or from an event id,
 * and for reading the current high-water marks that such requests advance.
 */
package com.dorvavia.cm.webservice.changes;

import com.dorvavia.cm.ContentId;

import java.io.IOException;

public interface ArticleChangesProvider {

	/**
	 * Implementations use this as the cap on hits they fetch for one request.
	 */
	static final int MAX_SIZE = 5000;
	static final String CONTENT_LIST_GROUP_NAME = "changes";

	public ArticleChangesContentList getChanges(ContentId site, long since) throws Exception;

	public long getHighestApprovedTime() throws IOException;
	
	public long getHighestEventId() throws IOException;
	
	public ArticleChangesContentList getChangesByEventId(ContentId site, long since) throws Exception;
}
