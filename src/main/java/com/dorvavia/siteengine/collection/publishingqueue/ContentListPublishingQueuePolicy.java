/*
 * Offers a title and a feed of content for a publishing queue whose entries live in the "default"
 * child content list. getFeedables walks that list in order and returns the policies it refers to.
 * Each of those policies is cast to Feedable.
 */
package com.dorvavia.siteengine.collection.publishingqueue;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.siteengine.standard.feed.FeedProvider;
import com.dorvavia.siteengine.standard.feed.Feedable;

import java.util.ArrayList;
import java.util.List;

public class ContentListPublishingQueuePolicy extends PublishingQueueBasePolicy
    implements ModelTypeDescription, FeedProvider
{    

	public String getTitle() throws CMException
	{
		String title = ((SingleValued)getChildPolicy("title")).getValue();
		// An empty configured title falls back to the policy name.
		return (title.length()>0) ? title : getName();
	}
	
	/**
     * {@inheritDoc}
     */
	public List getFeedables() throws CMException
    {
        List ret = new ArrayList();
        // If there is no "default" child, the result is an empty list.
        ContentListAware pq = (ContentListAware)getChildPolicy("default");
        if(pq != null)
        {
            ContentListRead cl = pq.getContentList();
            PolicyCMServer cmServer = getCMServer();
            for(int j = 0; j < cl.size(); j++)
            {
                ContentId cid = cl.getEntry(j).getReferredContentId();
                // Entries whose referred id does not have a major of 1 are skipped. Policies that
                // come back null are dropped. Those that remain keep the order of the content
                // list.
                if(cid.getMajor() == 1)
                {
                    Feedable feedable = (Feedable) cmServer.getPolicy(cid);
                    if(feedable != null)
                    {
                        ret.add(feedable);
                    }
                }
            }
        }
        return ret;
    }
}
