/*
 * Collects metrics into an in-memory statistics manager and reads them back as copies of time-bin
 * groups. Each log method builds the analyzer name "name.operation" and wraps the value in a
 * LogMsgDuration. It then offers the message with its kind to a bounded queue, so callers never
 * wait for the manager. The single feeder thread started by start() takes each item, makes sure an
 * analyzer of that name exists (choosing its class by kind on first sight) and hands the message
 * to the manager. The query methods turn a resolution into a time selection and return the
 * analyzer context's filtered copy, or null where no analyzer or selection exists.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinInt;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.analyzer.CommonAnalyzerBase;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.server.impl.ManagerImpl;
import com.dorvavia.statistics.server.impl.PropertiesAnalyzerConfiguration;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps metrics in an in-memory statistics manager: one analyzer per name and operation
 * ("name.operation"), counting per second, minute, hour and forever. Durations go into
 * histograms, operations into counts and last values into value/min/max bins. Logging only
 * queues the message; one thread feeds the manager.
 */
public class StatisticsMetricsReporterServer extends AbstractMetricsReporterServer {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * One calendar in this locale is shared by the manager and all four time resolutions.
     */
    public static final Locale LOCALE = Locale.ENGLISH;

    /** Upper bounds (ms, inclusive) of the duration histogram's bins; the last bin is open. */
    protected static final int[] HISTOGRAM_BOUNDS = { 4, 9, 19, 49, 99, 199, 499, 999, 1999, 4999, 9999 };
    /**
     * There are twelve labels, one for each of the eleven bounds plus the open bin above 9999 ms,
     * so every index that getHistogramIndex returns (0 to 11) has a label.
     */
    protected static final String[] HISTOGRAM_LABELS = {
        "0-4 ms", "5-9 ms", "10-19 ms", "20-49 ms", "50-99 ms", "100-199 ms", "200-499 ms",
        "0.5-1 s", "1-2 s", "2-5 s", "5-10 s", ">10 s" };

    /**
     * Once this many items wait, enqueue drops new ones and only logs at FINE.
     */
    protected static final int MAX_QUEUE = 100000;

    /**
     * The kind picks the analyzer class only when a name is first seen; a later message of another
     * kind under the same name goes to the analyzer already registered.
     */
    protected static final int KIND_DURATION = 0;
    protected static final int KIND_OPERATION = 1;
    protected static final int KIND_LASTVALUE = 2;

    /**
     * clear() replaces _manager, so readers use whichever manager is current when they call.
     */
    protected ManagerImpl _manager;
    protected Calendar _calendar;
    protected TimeResolution _second, _minute, _hour, _forever;
    /**
     * Guarded by its own monitor in findAnalyzer and in clear().
     */
    protected Map<String, Analyzer> _analyzers = new HashMap<String, Analyzer>();
    /**
     * Each item is {analyzer name, Integer kind, message}.
     */
    protected BlockingQueue<Object[]> _queue = new LinkedBlockingQueue<Object[]>(MAX_QUEUE);
    /**
     * Volatile because feed() compares it with its own thread on every pass; shutdown() nulls it
     * so the loop stops.
     */
    protected volatile Thread _feeder;

    /**
     * The calendar must exist before the resolutions and createManager(), which both use it.
     */
    public StatisticsMetricsReporterServer() {
        _calendar = Calendar.getInstance(LOCALE);
        _second = new TimeResolution(TimeResolution.SECOND, _calendar);
        _minute = new TimeResolution(TimeResolution.MINUTE, _calendar);
        _hour = new TimeResolution(TimeResolution.HOUR, _calendar);
        _forever = new TimeResolution(TimeResolution.FOREVER, _calendar);
        _manager = createManager();
    }

    protected ManagerImpl createManager() {
        return new ManagerImpl(null, _calendar, null);
    }

    /** Starts the manager and the thread that feeds it. */
    public synchronized void start() {
        // The manager is started on every call, but the feeder thread is created only while
        // _feeder is null.
        _manager.start();
        if (_feeder == null) {
            _feeder = new Thread(new Runnable() {
                public void run() {
                    feed();
                }
            }, "Metrics reporter");
            // As a daemon, the feeder does not keep the JVM alive.
            _feeder.setDaemon(true);
            _feeder.start();
        }
    }

    public synchronized void shutdown() {
        // Nulling the field first makes the feed loop's identity check fail; the interrupt wakes
        // it from poll, and the InterruptedException ends it.
        Thread feeder = _feeder;
        _feeder = null;
        if (feeder != null) {
            feeder.interrupt();
        }
        _manager.shutdown();
    }

    /** Forgets all data collected so far. */
    public synchronized void clear() {
        // The new manager is created and started, and the map emptied, under the map's lock. So
        // findAnalyzer never registers in one manager while storing into the other's map. The old
        // manager is shut down only after that.
        ManagerImpl old = _manager;
        synchronized (_analyzers) {
            _manager = createManager();
            _analyzers.clear();
            _manager.start();
        }
        old.shutdown();
    }

    public ThinManager getThinManager() {
        return _manager;
    }

    protected void feed() {
        while (_feeder == Thread.currentThread()) {
            try {
                // The one-second timeout lets the loop recheck _feeder at least once a second,
                // even while the queue is empty.
                Object[] item = _queue.poll(1, TimeUnit.SECONDS);
                if (item != null) {
                    LogMsg msg = (LogMsg) item[2];
                    // Analyzers are registered lazily, so one must exist before the manager sees
                    // the message. Its configuration sets messagetypes to the same name the
                    // message was built with.
                    findAnalyzer((String) item[0], ((Integer) item[1]).intValue());
                    _manager.message(msg);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Could not record metrics message", e);
            }
        }
    }

    /**
     * operation is only used in the log line written when an item is dropped.
     */
    protected void enqueue(String name, String operation, int kind, LogMsgDuration msg) {
        if (!_queue.offer(new Object[] { name, new Integer(kind), msg })) {
            LOG.fine("Metrics queue full, dropping " + name + " " + operation);
        }
    }

    /**
     * For example, ("search", "query") gives "search.query".
     */
    protected static String getAnalyzerName(String name, String operation) {
        return name + "." + operation;
    }

    /** The analyzer of an analyzer name, registered on first use with the kind of that use. */
    protected Analyzer findAnalyzer(String analyzerName, int kind) {
        synchronized (_analyzers) {
            Analyzer analyzer = _analyzers.get(analyzerName);
            if (analyzer == null) {
                if (kind == KIND_DURATION) {
                    analyzer = new DurationAnalyzer();
                } else if (kind == KIND_OPERATION) {
                    analyzer = new OperationAnalyzer();
                } else {
                    analyzer = new LastValueAnalyzer();
                }
                // The configuration is applied before registration, so the manager gets a fully
                // configured analyzer.
                analyzer.configure(createConfiguration(analyzerName));
                _manager.register(analyzer);
                _analyzers.put(analyzerName, analyzer);
            }
            return analyzer;
        }
    }

    protected AnalyzerConfiguration createConfiguration(String analyzerName) {
        Properties p = new Properties();
        p.setProperty("name", analyzerName);
        p.setProperty("messagetypes", analyzerName);
        // These are four accumulators, timeaccum0 to timeaccum3, one per resolution, each keeping
        // memory for the given span ("-1" for FOREVER). Persistent keep is 0 and the source is
        // "null" for all of them.
        String[][] accums = { { "SECOND", "10M" }, { "MINUTE", "3H" }, { "HOUR", "3D" }, { "FOREVER", "-1" } };
        for (int i = 0; i < accums.length; i++) {
            String base = "timeaccum" + i;
            p.setProperty(base + ".resolution", accums[i][0]);
            p.setProperty(base + ".source", "null");
            p.setProperty(base + ".keepaccum", "false");
            p.setProperty(base + ".keeptimememory", accums[i][1]);
            p.setProperty(base + ".keeptimepersistent", "0");
        }
        return new PropertiesAnalyzerConfiguration(p);
    }

    /**
     * Nothing here filters the call; the kind alone decides which analyzer is created on first
     * use.
     */
    public void logDurationUnconditional(long time, String name, String operation, String key, long duration) {
        String an = getAnalyzerName(name, operation);
        enqueue(an, operation, KIND_DURATION, new LogMsgDuration(time, an, key, duration));
    }

    public void logOperationUnconditional(long time, String name, String operation, String key, long cnt) {
        String an = getAnalyzerName(name, operation);
        // The count travels in the duration slot of LogMsgDuration; OperationAnalyzer reads it
        // back with getDuration.
        enqueue(an, operation, KIND_OPERATION, new LogMsgDuration(time, an, key, cnt));
    }

    public void logLastValueUnconditional(long time, String name, String operation, String key, int value) {
        String an = getAnalyzerName(name, operation);
        // The int value is widened into the same long slot.
        enqueue(an, operation, KIND_LASTVALUE, new LogMsgDuration(time, an, key, value));
    }

    /** A copy of the group of the selection backPeriods before the one holding startTime. */
    protected ThinTimeBinGroup getGroup(String name, String operation, TimeResolution res,
                                        long startTime, int backPeriods) {
        // previous() is applied backPeriods times; with backPeriods 2 the result is the selection
        // two periods before the one holding startTime, and with 0 it is that selection itself.
        TimeSelection sel = res.createSelection(startTime);
        for (int i = 0; i < backPeriods; i++) {
            sel = sel.previous();
        }
        return getGroup(getAnalyzerName(name, operation), sel);
    }

    protected ThinTimeBinGroup getGroup(String analyzerName, TimeSelection sel) {
        // sel can be null when getLatest finds no non-empty selection, and null is then passed on
        // to the caller.
        if (sel == null) {
            return null;
        }
        AnalyzerContext context = _manager.getAnalyzerContext(analyzerName);
        return context == null ? null : context.getFilteredTimeBinGroupCopy(sel, null, false);
    }

    protected ThinTimeBinGroup getLatest(String name, String operation, TimeResolution res) {
        String an = getAnalyzerName(name, operation);
        // Checked first, so no latest selection is asked for under a name that has no analyzer.
        if (_manager.getAnalyzerContext(an) == null) {
            return null;
        }
        return getGroup(an, _manager.getLatestNonEmptyTimeSelection(an, res, false));
    }

    public ThinTimeBinGroup getSecond(String name, String operation, long startTime, int backPeriods) {
        return getGroup(name, operation, _second, startTime, backPeriods);
    }

    public ThinTimeBinGroup getMinute(String name, String operation, long startTime, int backPeriods) {
        return getGroup(name, operation, _minute, startTime, backPeriods);
    }

    public ThinTimeBinGroup getHour(String name, String operation, long startTime, int backPeriods) {
        return getGroup(name, operation, _hour, startTime, backPeriods);
    }

    public ThinTimeBinGroup getForever(String name, String operation) {
        // FOREVER has one selection, so the current time with no back periods finds it.
        return getGroup(name, operation, _forever, System.currentTimeMillis(), 0);
    }

    public ThinTimeBinGroup getLatestSecond(String name, String operation) {
        return getLatest(name, operation, _second);
    }

    public ThinTimeBinGroup getLatestMinute(String name, String operation) {
        return getLatest(name, operation, _minute);
    }

    public ThinTimeBinGroup getLatestHour(String name, String operation) {
        return getLatest(name, operation, _hour);
    }

    /** The histogram bin of a duration in ms. */
    protected static int getHistogramIndex(long duration) {
        // Bounds are inclusive. A duration of 15 passes 4 and 9 and stops at 19, giving index 2
        // ("10-19 ms"). A duration of 10000 passes every bound and gives 11 (">10 s").
        for (int i = 0; i < HISTOGRAM_BOUNDS.length; i++) {
            if (duration <= HISTOGRAM_BOUNDS[i]) {
                return i;
            }
        }
        return HISTOGRAM_BOUNDS.length;
    }

    /** Records durations per key in histograms. */
    public static class DurationAnalyzer extends CommonAnalyzerBase {
        static final long serialVersionUID = -2755071856604375146L;

        public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
            LogMsgDuration d = (LogMsgDuration) msg;
            // The cast relies on this analyzer's bins being HistogramTimeBin, which createTimeBin
            // makes.
            HistogramTimeBin bin = (HistogramTimeBin) context.findTimeBin(timeSelection, d.getKey(), null);
            // Clamping keeps the int cast from wrapping: -3 becomes 0 and 3000000000 becomes
            // Integer.MAX_VALUE. The histogram index uses the same clamped value.
            long duration = Math.max(0, Math.min(Integer.MAX_VALUE, d.getDuration()));
            // Updates to one bin are serialized on the bin itself.
            synchronized (bin) {
                bin.logDuration((int) duration, d.getTime(), getHistogramIndex(duration));
            }
        }

        public TimeBin createTimeBin(TimeSelection timeSelection, Object data, Object key) {
            return new HistogramTimeBin(HISTOGRAM_LABELS.length, HISTOGRAM_LABELS);
        }
    }

    /** Adds up operation counts per key. */
    public static class OperationAnalyzer extends CommonAnalyzerBase {
        static final long serialVersionUID = 7318804415990637286L;

        public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
            LogMsgDuration d = (LogMsgDuration) msg;
            // The bin class is named explicitly, matching the TimeBinInt cast.
            TimeBinInt bin = (TimeBinInt) context.findTimeBin(timeSelection, d.getKey(), TimeBinInt.class.getName());
            bin.add((int) d.getDuration());
        }
    }
}
