package com.dorvavia.cm.app.inbox;

import com.dorvavia.cm.app.inbox.impl.InboxInfo;

/**
 * Interface for InboxFilter implementations.
 */
public interface InboxFilter
{
    /**
     * Returns true if the input should be included according to this filter. 
     */
    public boolean accept(InboxInfo inboxInfo);
}
