package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A tree of time accumulations. The root has no resolution; its children count messages, and
 * each other node is summarized from its parent's resolution.
 */
class TimeAccum {
    protected TimeResolution timeResolution;
    protected long keepTimeMemory = -1;
    protected long keepTimePersistent = -1;
    protected int keepBins = -1;
    protected boolean keepAccum;
    protected List<TimeAccum> higher = new ArrayList<TimeAccum>();

    /** The root. */
    TimeAccum() {
    }

    TimeAccum(TimeResolution timeResolution, long keepTimeMemory, long keepTimePersistent,
              int keepBins, boolean keepAccum) {
        this.timeResolution = timeResolution;
        this.keepTimeMemory = keepTimeMemory;
        this.keepTimePersistent = keepTimePersistent;
        this.keepBins = keepBins;
        this.keepAccum = keepAccum;
    }

    public TimeResolution getTimeResolution() {
        return timeResolution;
    }

    public long getKeepTimeMemory() {
        return keepTimeMemory;
    }

    public long getKeepTimePersistent() {
        return keepTimePersistent;
    }

    public int getKeepBins() {
        return keepBins;
    }

    /** True if partial selections of this resolution are kept up to date. */
    public boolean getKeepAccum() {
        return keepAccum;
    }

    public List<TimeAccum> getHigherTimeAccums() {
        return higher;
    }

    public synchronized void addHigherTimeAccum(TimeAccum accum) {
        higher.add(accum);
    }

    /**
     * Adds accum below the accumulation of source.
     * @throws IllegalArgumentException if source is not set up yet
     */
    public void addHigherTimeAccumToSource(TimeAccum accum, TimeResolution source)
        throws IllegalArgumentException
    {
        TimeAccum src = findTimeAccum(source);
        if (src == null) {
            throw new IllegalArgumentException("Source resolution " + source +
                                               " must be set up before " + accum.getTimeResolution());
        }
        src.addHigherTimeAccum(accum);
    }

    /** The accumulation of a resolution in this tree, or null. */
    public TimeAccum findTimeAccum(TimeResolution res) {
        if (timeResolution != null && timeResolution.equals(res)) {
            return this;
        }
        for (Iterator<TimeAccum> i = higher.iterator(); i.hasNext();) {
            TimeAccum found = i.next().findTimeAccum(res);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The resolutions fed directly by messages. */
    public List getResolutionList() {
        List<TimeResolution> list = new ArrayList<TimeResolution>();
        for (Iterator<TimeAccum> i = higher.iterator(); i.hasNext();) {
            list.add(i.next().getTimeResolution());
        }
        return list;
    }

    /** The resolutions summarized from res. */
    public List getResolutionList(TimeResolution res) {
        TimeAccum accum = findTimeAccum(res);
        return accum == null ? new ArrayList() : accum.getResolutionList();
    }

    /**
     * The selections of the resolutions summarized from closed's resolution that closing it
     * makes ready: a whole selection once opened lies beyond it, and for accumulating
     * resolutions the partial selection up to the end of closed. Null if there are none.
     */
    public List getReadyToSummarizeInTree(TimeSelection closed, TimeSelection opened) {
        TimeAccum source = findTimeAccum(closed.getTimeResolution());
        if (source == null) {
            return null;
        }
        List<TimeSelection> ready = new ArrayList<TimeSelection>();
        long closedEnd = closed.next().getStartTime();
        long openedStart = opened != null ? opened.getStartTime() : closedEnd;
        for (Iterator<TimeAccum> i = source.higher.iterator(); i.hasNext();) {
            TimeAccum h = i.next();
            TimeSelection whole = h.getTimeResolution().createSelection(closed.getStartTime());
            boolean complete = openedStart >= whole.next().getStartTime();
            if (h.getKeepAccum() && closedEnd < whole.next().getStartTime()) {
                ready.add(whole.createAsAccum(closed.next()));
            }
            if (complete) {
                ready.add(whole);
            }
        }
        return ready.isEmpty() ? null : ready;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(timeResolution == null ? "root" : timeResolution.toString());
        if (!higher.isEmpty()) {
            buf.append(higher.toString());
        }
        return buf.toString();
    }
}
