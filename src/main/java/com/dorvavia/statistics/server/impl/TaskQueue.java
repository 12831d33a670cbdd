package com.dorvavia.statistics.server.impl;

import java.util.LinkedList;

/**
 * The manager's tasks in insertion order. Callers synchronize on the queue.
 */
class TaskQueue {
    protected LinkedList<Task> tasks = new LinkedList<Task>();

    public synchronized void insert(Task task) {
        tasks.addLast(task);
    }

    /** The next task, removed from the queue, or null. */
    public synchronized Task next() {
        return tasks.isEmpty() ? null : tasks.removeFirst();
    }

    public synchronized int length() {
        return tasks.size();
    }
}
