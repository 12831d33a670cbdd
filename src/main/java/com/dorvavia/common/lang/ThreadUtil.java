package com.dorvavia.common.lang;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;

/**
 * Utility methods for dealing with thread dumps etc.
 */
public class ThreadUtil {

    /**
     * Get the stack trace from the current thread.
     * 
     * @return A string representing the current stack trace.
     */
    public static String getStackTrace() {
        Thread thread = Thread.currentThread();
        StackTraceElement[] threadStack = thread.getStackTrace();
        String className = ThreadUtil.class.getName();

        // find where we are right now
        int cutOff = 0;
        // Drops every frame up to and including the first ThreadUtil frame, so the result starts
        // at the caller. If no such frame is found, cutOff reaches the length and the trace is
        // empty.
        while (cutOff < threadStack.length) {
            if (threadStack[cutOff].getClassName().equals(className)) {
                // remove this last stack frame containing the call to
                // getStackTrace in this class
                cutOff++;
                break;
            }

            cutOff++;
        }

        StackTraceElement[] cutThreadStack = new StackTraceElement[threadStack.length
                - cutOff];

        System.arraycopy(threadStack, cutOff, cutThreadStack, 0,
                cutThreadStack.length);

        return getStackTrace(thread, cutThreadStack);
    }

    /**
     * Get the stack trace from a thread.
     * 
     * @param thread The thread to print the stack trace for.
     * @return A string representing the thread's stack trace.
     */
    public static String getStackTrace(Thread thread) {
        StackTraceElement[] threadStack = thread.getStackTrace();

        return getStackTrace(thread, threadStack);
    }

    /**
     * Get the stack trace from all threads.
     * 
     * @return A string representing the full thread dump.
     */
    public static String getAllStacktraces() {
        StringBuilder stackDump = new StringBuilder("Full thread dump:\n");

        // This is a snapshot. A thread may end before getThreadInfo runs, which then uses its
        // fallback form.
        Map<Thread, StackTraceElement[]> allTraces = Thread.getAllStackTraces();

        for (Thread thread : allTraces.keySet()) {
            StackTraceElement[] threadStack = allTraces.get(thread);

            stackDump.append(getStackTrace(thread, threadStack) + "\n");
        }

        return stackDump.toString();
    }

    /**
     * Get information about a thread. This utility function tries to use the
     * management beans to get information about lock ownership.
     * 
     * @return A string describing the thread or the string representation of
     *         the thread if the management info could not be retrieved.
     */
    public static String getThreadInfo(Thread thread) {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        // Returns null for a thread that is no longer alive. This path still includes lock name
        // and owner.
        ThreadInfo threadInfo = threadMXBean.getThreadInfo(thread.getId());

        // The fallback gives Thread.toString plus its state, for example "<RUNNABLE>".
        return threadInfo == null ? thread + " <" + thread.getState() + ">"
                : getThreadInfo(threadInfo);
    }

    /**
     * Convenience function for handing InterruptedException. This is useful
     * when sleeping in places where you are sure nobody will interrupt you.
     */
    public static void sleep(long time) {
        // The sleep ends early when interrupted. The interrupt status, cleared by the exception,
        // is not restored.
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignore) {
        }
    }

    private static String getStackTrace(Thread thread,
            StackTraceElement[] threadStack) {
        StringBuilder stack = new StringBuilder();

        stack.append(ThreadUtil.getThreadInfo(thread) + "\n");

        for (StackTraceElement element : threadStack) {
            stack.append("\tat " + element + "\n");
        }

        return stack.toString();
    }

    /**
     * Get information about a thread info. Provides a useful string form about
     * a thread, including lock ownership data.
     * 
     * @return A string describing the thread.
     */
    private static String getThreadInfo(ThreadInfo thread) {
        StringBuilder threadInfoString = new StringBuilder();

        // Output follows the thread-dump header style, for example "\"main\" Id=1 WAITING on ...
        // owned by \"t\" Id=7".
        threadInfoString.append("\"" + thread.getThreadName() + "\"");

        threadInfoString.append(" Id=" + thread.getThreadId());
        threadInfoString.append(" " + thread.getThreadState());

        String lockName = thread.getLockName();

        // A lock name is only present while the thread is blocked or waiting. The owner may be
        // absent even then.
        if (lockName != null) {
            threadInfoString.append(" on " + lockName);

            String lockOwner = thread.getLockOwnerName();

            if (lockOwner != null)
                threadInfoString.append(" owned by \"" + lockOwner + "\" Id="
                        + thread.getLockOwnerId());
        }

        if (thread.isSuspended()) {
            threadInfoString.append(" (suspended)");
        }

        if (thread.isInNative()) {
            threadInfoString.append(" (in native)");
        }

        return threadInfoString.toString();
    }
}
