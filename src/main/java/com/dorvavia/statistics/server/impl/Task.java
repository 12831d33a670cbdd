package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A piece of work on one analyzer context for the manager's task handler thread.
 */
abstract class Task {
    protected static final String CLASS = Task.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected long time;
    protected ManagerAnalyzerContextBase context;
    protected TimeSelection selection;

    Task(long time, ManagerAnalyzerContextBase context, TimeSelection selection) {
        this.time = time;
        this.context = context;
        this.selection = selection;
    }

    public long getTime() {
        return time;
    }

    /** Runs the task; failures are logged so the handler goes on. */
    public void service() {
        try {
            serviceInternal();
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "service", "Task failed: " + this, e);
        }
    }

    protected abstract void serviceInternal() throws Exception;

    public String toString() {
        String n = getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1) + "[" + context.getName() + ", " + selection + "]";
    }
}
