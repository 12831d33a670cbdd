package com.dorvavia.service.cm.api.server;

import com.dorvavia.service.cm.api.event.EventInfo;

import java.util.List;

/**
 * Told about the changelist events of its view as the repository's cache reads them.
 */
public interface ChangeListUpdateListener
{
    void update(List<EventInfo> events);
}
