/*
 * Stores a content item's publishing time as a minute-precision text component, parsing it back to
 * epoch milliseconds.
 */
package com.dorvavia.test;

import com.dorvavia.cm.PublishingDateTime;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TestArticlePolicy extends ContentPolicy implements PublishingDateTime {
    private static final String PUBLISHTIME = "publishtime";

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    
    /* (non-Javadoc)
     * @see com.dorvavia.cm.PublishingDateTime#getPublishingDateTime()
     */
    public long getPublishingDateTime() {
        // A missing component reads as the current time; a parse failure is rethrown unchecked.
        try {
            String publishTime = getComponent(PUBLISHTIME);
            if(publishTime != null) 
                return sdf.parse(publishTime).getTime();
            else
                return System.currentTimeMillis();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.PublishingDateTime#setPublishingDateTime(long)
     */
    public void setPublishingDateTime(long publishTime) throws CMException {
        // The pattern has no seconds, so a round trip truncates to the minute: 12:34:56 reads back
        // as 12:34:00.
        setComponent(PUBLISHTIME, sdf.format(new Date(publishTime)));
    }
}
