/*
 * Supplies an update date for a content item, given a related content list.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;

import java.util.Date;

public interface UpdateDateProvider {

	Date getUpdateDate(Content content, ContentList triggerContentList);
}
