/*
 * Uses the commit date from the content's version info and ignores the trigger list; content must
 * not be null.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;

import java.util.Date;

public class UpdateDateProviderFromContent implements UpdateDateProvider {

	@Override
	public Date getUpdateDate(Content content, ContentList triggerContentList) {
		return content.getVersionInfo().getVersionCommitDate();
	}

}
