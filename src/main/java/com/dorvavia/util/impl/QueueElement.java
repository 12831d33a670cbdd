/*
 * Pairs a long priority with an optional payload object. The constructor rejects negative
 * priorities.
 */
package com.dorvavia.util.impl;

public class QueueElement {
    protected long priority;
    protected Object object; // optional: can be carried with queue element.

    public QueueElement(long priority, Object object) {
        // Zero is allowed; negative values throw IllegalArgumentException.
        if (priority < 0) {
            throw new IllegalArgumentException("negative priority");
        }
        this.priority = priority;
        this.object = object;
    }

    public long getPriority() {
        return priority;
    }

    public Object getObject() {
        return object;
    }
}
