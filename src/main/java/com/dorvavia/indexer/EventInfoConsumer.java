/*
 * Receives each merged event batch; its exceptions propagate to the caller.
 */
package com.dorvavia.indexer;

import com.dorvavia.service.cm.api.event.EventInfo;

import java.util.List;

public interface EventInfoConsumer {

    void processBatch(List<EventInfo> changeItems) throws Exception;
}
