package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.CommonPresenter;
import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Iterator;

/**
 * Analyzer base: configuration, bin creation from a class name or a prototype bin, summing
 * bins when summarizing and carrying bins over that ask for it.
 */
public abstract class CommonAnalyzerBase implements Analyzer {
    static final long serialVersionUID = -6243874937441016372L;

    protected static final String CLASS = CommonAnalyzerBase.class.getName();

    protected String name;
    protected AnalyzerConfiguration config;
    protected transient ServerAnalyzerContext context;
    protected transient Manager manager;

    public String getName() {
        return name;
    }

    public AnalyzerConfiguration getConfiguration() {
        return config;
    }

    /**
     * The name comes from the property "name", else the class's short name.
     */
    public void configure(AnalyzerConfiguration config) throws IllegalArgumentException {
        this.config = config;
        name = config.getProperty("name", getClass().getSimpleName());
        configureInternal(config);
    }

    protected void configureInternal(AnalyzerConfiguration config) throws IllegalArgumentException {
    }

    public void init(ServerAnalyzerContext context) {
        this.context = context;
    }

    public void setManager(Manager manager) {
        this.manager = manager;
    }

    /**
     * data may be a TimeBin, whose create() gives the new bin, or a TimeBin class or class name.
     * Anything else gives null.
     */
    public TimeBin createTimeBin(TimeSelection timeSelection, Object data, Object key) {
        if (data instanceof TimeBin) {
            return ((TimeBin) data).create();
        }
        try {
            if (data instanceof String) {
                return (TimeBin) Class.forName((String) data).newInstance();
            }
            if (data instanceof Class) {
                return (TimeBin) ((Class) data).newInstance();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create time bin of " + data + ": " + e, e);
        }
        return null;
    }

    public void summarize(Iterator sourceTimeSelections, TimeBinGroup previousTarget,
                          TimeBinGroup nextTarget, ServerAnalyzerContext context) {
        if (nextTarget == null) {
            return;
        }
        while (sourceTimeSelections.hasNext()) {
            TimeSelection sel = (TimeSelection) sourceTimeSelections.next();
            TimeBinGroup source = context.getTimeBinGroup(sel);
            if (source == null || source == nextTarget) {
                continue;
            }
            KeyedTimeBin[] bins = source.getKeyTimeBins();
            for (int i = 0; i < bins.length; i++) {
                if (bins[i].bin == null) {
                    continue;
                }
                TimeBin target = context.findTimeBin(nextTarget, bins[i].key, bins[i].bin);
                if (target != null) {
                    addToSummary(bins[i].key, target, bins[i].bin);
                }
            }
        }
    }

    /**
     * Adds a source bin of summarize into its target bin; an analyzer whose bins are not sums
     * overrides this.
     */
    protected void addToSummary(Object key, TimeBin target, TimeBin source) {
        target.add(source);
    }

    public void setupNewTimeBinGroup(TimeBinGroup current, TimeBinGroup next,
                                     ServerAnalyzerContext context) {
        if (current == null || next == null || current == next) {
            return;
        }
        // Scratchpad data (such as path index maps) belongs to the carried-over bins.
        next.copyScratchpad(current);
        long now = next.getStartTime();
        KeyedTimeBin[] bins = current.getKeyTimeBins();
        for (int i = 0; i < bins.length; i++) {
            TimeBin bin = bins[i].bin;
            if (bin == null) {
                continue;
            }
            bin.informNow(now);
            if (bin.needTransfer(now) && next.getTimeBin(bins[i].key) == null) {
                TimeBin newBin = bin.create();
                newBin.transfer(bin);
                next.putTimeBin(bins[i].key, newBin);
            }
        }
    }

    public void lastCallBeforeClose(TimeSelection aboutToBeClosed, ServerAnalyzerContext context) {
    }

    protected String getDefaultPresenterClassName() {
        return CommonPresenter.class.getName();
    }

    public String toString() {
        return getClass().getName() + "[" + name + "]";
    }
}
