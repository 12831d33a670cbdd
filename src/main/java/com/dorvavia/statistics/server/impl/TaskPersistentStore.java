package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * Stores a closed group if its resolution keeps groups persistently.
 */
class TaskPersistentStore extends Task {

    TaskPersistentStore(long time, ManagerAnalyzerContextBase context, TimeSelection closed) {
        super(time, context, closed);
    }

    protected void serviceInternal() throws Exception {
        context.checkSaveTimeBinGroup(selection);
    }
}
