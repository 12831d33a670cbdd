package com.dorvavia.service.cm.api.event;

import java.io.Serializable;

/**
 * Position in the repository's event log (changelist).
 */
public interface EventId extends Serializable
{
    long getId();

    /** Returns the id rounded down to a multiple of bucketSize. */
    EventId alignToBucket(int bucketSize);
}
