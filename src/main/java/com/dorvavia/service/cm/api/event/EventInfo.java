package com.dorvavia.service.cm.api.event;

import com.dorvavia.service.cm.api.ContentId;

import java.io.Serializable;

/**
 * One entry of the changelist: what happened to which content version on which view, and when.
 */
public interface EventInfo extends Serializable
{
    EventId getId();

    int getEventType();

    int getView();

    ContentId getContentId();

    long getVersion();

    long getTimestamp();
}
