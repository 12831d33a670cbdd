package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * Removes stored groups beyond the persistent keep time and bin count.
 */
class TaskPersistentCleanup extends Task {

    TaskPersistentCleanup(long time, ManagerAnalyzerContextBase context, TimeSelection current) {
        super(time, context, current);
    }

    protected void serviceInternal() throws Exception {
        context.checkForPersistentCleanup(selection);
    }
}
