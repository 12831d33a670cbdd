package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * Drops groups older than the memory keep time of the current selection's resolution.
 */
class TaskMemoryCleanup extends Task {

    TaskMemoryCleanup(long time, ManagerAnalyzerContextBase context, TimeSelection current) {
        super(time, context, current);
    }

    protected void serviceInternal() {
        context.checkForMemoryCleanup(selection);
    }
}
