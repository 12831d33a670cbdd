package com.dorvavia.util.impl;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs events at given times in one daemon thread of its own, started on construction. Events
 * run one after the other, so a long event delays the next.
 */
public class Timer {
    private static final Logger LOG = LogUtil.getLog();

    private final LinkedListQueue _queue = new LinkedListQueue();

    private final Thread _thread;

    private boolean _stopped;

    public Timer() {
        _thread = new Thread(new Runnable() {
            public void run() {
                runEvents();
            }
        }, "Timer");
        _thread.setDaemon(true);
        _thread.start();
    }

    /**
     * Runs the event at the given time (ms since epoch), or at once if that time has passed.
     */
    public synchronized void addEvent(long time, Runnable event) {
        _queue.enqueue(new QueueElement(Math.max(time, 0), event));
        notifyAll();
    }

    /**
     * Stops the thread; events not yet run are dropped.
     */
    public synchronized void stop() {
        _stopped = true;
        _queue.clear();
        notifyAll();
    }

    private void runEvents() {
        while (true) {
            Runnable event;

            synchronized (this) {
                QueueElement first = _queue.getFirst();

                if (_stopped) {
                    return;
                }

                long wait = first != null ? first.getPriority() - System.currentTimeMillis() : 0;

                if (first == null || wait > 0) {
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }

                event = (Runnable) _queue.dequeue().getObject();
            }

            try {
                event.run();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Timer event failed", t);
            }
        }
    }
}
