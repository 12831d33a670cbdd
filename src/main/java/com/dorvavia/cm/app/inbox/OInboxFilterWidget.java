package com.dorvavia.cm.app.inbox;

import com.dorvavia.orchid.context.OrchidContext;

/**
 * Interface for selecting among InboxFilter implementations.
 */
public interface OInboxFilterWidget
{
    /**
     * Returns an InboxFilter implementation.
     */
    public InboxFilter createFilter(OrchidContext oc);
}
