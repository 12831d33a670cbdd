package com.dorvavia.service.cm.api.batch;

import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;

import java.util.List;

/**
 * A non-empty page of the changelist, with the event ids before and after the page.
 */
public interface ChangelistResult extends List<EventInfo>
{
    public EventId getPreviousEventId();

    /**
     * The id of the event following this page, or null if the page ends the changelist.
     */
    public EventId getNextEventId();
}
