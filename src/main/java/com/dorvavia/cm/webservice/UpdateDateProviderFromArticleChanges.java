/*
 * Takes the update date from the trigger list when that list is an ArticleChangesContentList. For
 * any other list, or null, it returns null, and the content is never read.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.webservice.changes.ArticleChangesContentList;

import java.util.Date;

public class UpdateDateProviderFromArticleChanges implements UpdateDateProvider {

	@Override
	public Date getUpdateDate(Content content, ContentList triggerContentList) {
		if (triggerContentList instanceof ArticleChangesContentList)
			return ((ArticleChangesContentList)triggerContentList).getUpdatedToDate();
		
		return null;
	}

}
