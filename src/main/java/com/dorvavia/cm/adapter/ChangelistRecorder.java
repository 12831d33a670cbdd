/*
 * Lets an adapter report changes by appending one event per call to a list that the caller owns
 * and reads afterwards.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.util.List;

public class ChangelistRecorder
{
    private final List<EventInfo> _eventInfos;

    public ChangelistRecorder(List<EventInfo> eventInfos)
    {
        // The list is kept by reference, so events added here appear in the caller's list.
        _eventInfos = eventInfos;
    }
    
    public void recordEvent(ContentId contentId, long version, int eventType, int viewId)
    {
        // Each call appends one event; repeated events are not merged.
        _eventInfos.add(new StdEventInfo(null, eventType, viewId, contentId, version, 0L));
    }
}
