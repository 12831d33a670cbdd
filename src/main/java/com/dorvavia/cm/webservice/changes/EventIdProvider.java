/*
 * Gives the highest event id of a change list, or -1 for any other content list. The content
 * argument is not used.
 */
package com.dorvavia.cm.webservice.changes;

import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;

public class EventIdProvider {
	public long getEventId(Content content, ContentList contentList) {
		if (contentList instanceof ArticleChangesContentList) {
			return ((ArticleChangesContentList)contentList).getHighestEventId();
		}
		else {
			return -1;
		}
	}
}
