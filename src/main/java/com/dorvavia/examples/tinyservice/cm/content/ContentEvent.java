/*
 * Value object for one content change: a type code from the four constants, the content id,
 * caller, commit time, versioning flag and branch ids, with a one-line text form for logs.
 */
package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;

// Value object for a content event
public class ContentEvent
{
    public static final int EVENT_CREATE = 1;
    public static final int EVENT_UPDATE = 2;
    public static final int EVENT_REMOVE = 3;
    public static final int EVENT_REMOVEVERSION = 4;

    /**
     * Set once when the class loads; toString prints each commit time also as an offset from it.
     */
    public static long classCreateTime = System.currentTimeMillis();
    /**
     * Set when the event object is built, apart from commitedTime.
     */
    public long time = System.currentTimeMillis();
    
    public int type;
    public CMSubject caller;
    public ContentId contentId;
    public long commitedTime;
    public boolean isVersioned;
    public int[] branchIds;
    
    ContentEvent(int type, ContentId id, CMSubject caller, long commitedTime, boolean isVersioned, int[] branchIds)
    {
        this.type = type;
        this.caller = caller;
        this.contentId = id;
        this.commitedTime = commitedTime;
        this.isVersioned = isVersioned;
        this.branchIds = branchIds;
    }

    public String toString()
    {
        String t;
        // Codes outside 1 to 4 print as "???".
        if (type == EVENT_CREATE)
            t = "CREATE";
        else if (type == EVENT_UPDATE)
            t = "UPDATE";
        else if (type == EVENT_REMOVE)
            t = "REMOVE";
        else if (type == EVENT_REMOVEVERSION)
            t = "REMOVEVERSION";
        else
            t = "???";
        
        return t + " " + contentId + " " + commitedTime + " " + (commitedTime - classCreateTime);
    }

}
