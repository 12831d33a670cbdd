/*
 * Captures the stack traces of all live threads, either as one text dump or as repeated snapshots
 * that are compared to find threads whose stack did not change between two calls. Both paths skip
 * the calling thread and any stack shorter than the minimum depth. They format each kept thread as
 * a header line with the thread and its state, followed by one tab-indented frame per line.
 * detectStuckThreads must be handed the TraceHolder returned by its previous call, and a null
 * holder yields an empty stuck list. Output can also be logged at INFO.
 */
package com.dorvavia.management.troubleshooting.thread;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorvavia.common.lang.ArrayUtil;
import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StackTraceCollector
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Threads with fewer frames than this are left out of dumps and stuck detection; the
     * no-argument constructor uses 15.
     */
    private final int _minStackDepth;
    private final boolean _printToLog;

    public StackTraceCollector()
    {
        this(15, false);
    }

    public StackTraceCollector(int minStackDepth)
    {
        this(minStackDepth, false);
    }

    public StackTraceCollector(int minStackDepth, boolean printToLog)
    {
        _minStackDepth = minStackDepth;
        _printToLog = printToLog;
    }

    public String getFullDump()
    {
        Map<Thread, StackTraceElement[]> stackMap = Thread.getAllStackTraces();

        StringBuilder result = new StringBuilder();

        for (Thread thread : stackMap.keySet()) {
            StackTraceElement[] stack = stackMap.get(thread);
            // Skipping the calling thread keeps this collector's own frames out of the dump.
            if (Thread.currentThread() != thread &&
                    stack != null && stack.length >= _minStackDepth)
            {
                result.append(format(thread, stack));
            }
        }

        if (_printToLog) {
            LOG.log(Level.INFO, result.toString());
        }

        return result.toString();
    }

    /**
     * Each block starts with a newline, then the header Thread dump of "<thread> <state>":, then
     * one line per frame, so the blocks can be joined back to back.
     */
    private String format(Thread thread, StackTraceElement[] traceElements)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\nThread dump of \"");
        sb.append(thread);
        sb.append(" ");
        sb.append(thread.getState());
        sb.append("\":\n");
        for (StackTraceElement element : traceElements) {
            sb.append("\t");
            sb.append(element);
            sb.append("\n");
        }

        return sb.toString();
    }

    public TraceHolder detectStuckThreads(TraceHolder previous)
    {
        Map<Thread, StackTraceElement[]> newStackMap = Thread.getAllStackTraces();
        List<StuckThread> stuckThreads = new ArrayList<StuckThread>();

        if (previous != null) {
            for (Thread thread : newStackMap.keySet()) {
                StackTraceElement[] newStack = newStackMap.get(thread);

                // A thread counts as stuck when its stack is deep enough and equal, element by
                // element, to the stack stored under the same Thread key in the previous snapshot.
                if (Thread.currentThread() != thread &&
                        newStack != null && newStack.length >= _minStackDepth &&
                        ArrayUtil.equals(newStack, previous.getStackMap().get(thread)))
                {
                    // The top frame, newStack[0], becomes the short summary, and the full
                    // formatted block becomes the dump.
                    StuckThread st = new StuckThread(newStack[0].toString(), format(thread, newStack));
                    stuckThreads.add(st);

                    if (_printToLog) {
                        LOG.log(Level.INFO, st.getDump());
                    }
                }
            }
        }

        // The holder keeps the whole snapshot, including filtered threads, so the next call can
        // compare against any thread seen now.
        return new TraceHolder(newStackMap, stuckThreads);
    }

    public static class TraceHolder
    {
        /**
         * Set when the holder is built, so it marks the time of the snapshot.
         */
        private final Date _date = new Date();
        private final Map<Thread, StackTraceElement[]> _stackMap;
        private final List<StuckThread> _stuckThreads;

        TraceHolder(Map<Thread, StackTraceElement[]> stackMap, List<StuckThread> stuckThreads)
        {
            _stackMap = stackMap;
            _stuckThreads = stuckThreads;
        }

        public Date getDate()
        {
            return _date;
        }

        public Map<Thread, StackTraceElement[]> getStackMap()
        {
            return _stackMap;
        }

        public List<StuckThread> getStuckThreads()
        {
            return _stuckThreads;
        }
    }

    public static class StuckThread
    {
        private final String _firstLine;
        private final String _dump;

        public StuckThread(String firstLine, String dump)
        {
            _firstLine = firstLine;
            _dump = dump;
        }

        public String getFirstLine()
        {
            return _firstLine;
        }

        public String getDump()
        {
            return _dump;
        }

        /**
         * Despite the name, this returns a JsonObject with firstLine and dump properties rather
         * than a string.
         */
        public JsonElement toJSONString()
        {
            JsonObject json = new JsonObject();
            json.addProperty("firstLine", _firstLine);
            json.addProperty("dump", _dump);

            return json;
        }
    }
}
