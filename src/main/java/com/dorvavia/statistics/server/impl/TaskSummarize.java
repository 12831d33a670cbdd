/*
 * A queued task that, when run, passes two selections to the context's checkForSummary: the closed
 * one, kept in Task's selection field, and the opened one.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * Summarizes the coarser resolutions that a closed selection completes.
 */
class TaskSummarize extends Task {
    protected TimeSelection opened;

    TaskSummarize(long time, ManagerAnalyzerContextBase context, TimeSelection closed,
                  TimeSelection opened) {
        super(time, context, closed);
        this.opened = opened;
    }

    protected void serviceInternal() {
        context.checkForSummary(selection, opened);
    }
}
