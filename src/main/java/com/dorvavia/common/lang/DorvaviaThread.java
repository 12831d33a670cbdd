package com.dorvavia.common.lang;

/**
 * Threads instantiated by any Dorvavia component should inherit from this
 * class. Doing that gives any threads in the system a similar name so that they
 * are easy to find in profilers and debuggers.
 */
public class DorvaviaThread extends java.lang.Thread {
    /**
     * All dorvavia threads should run with names prefixed with this string.
     */
    public static final String THREAD_NAME_PREFIX = "Dorvavia - ";

    /**
     * Creates a new thread with a prefixed, time stamped name.
     */
    public DorvaviaThread(String name) {
        // Every constructor routes the name through createThreadName, so all instances carry the
        // prefix and time stamp.
        super(createThreadName(name));
    }

    public DorvaviaThread(Runnable run, String name) {
        super(run, createThreadName(name));
    }

    public DorvaviaThread(ThreadGroup group, Runnable run, String name) {
        super(group, run, createThreadName(name));
    }

    /**
     * Create a thread name containing a time stamp. Time stamp is needed to
     * distinguish between threads that live for a short period of time (have
     * same thread name - debug hazzle)
     */
    protected static String createThreadName(String name) {
        // The time stamp is taken when the thread is constructed, not when it starts. A null name
        // appears as "null".
        return THREAD_NAME_PREFIX + name + " ("
                + TimeUtil.toString(System.currentTimeMillis()) + ")";
    }
}
