package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

import java.util.ArrayList;
import java.util.List;

/**
 * The trail of a TrailAnalyzer: the steps (messages) of one key in one time selection, in the
 * order they came. Summaries join the trails of their selections in time order.
 */
public class TimeBinTrail implements TimeBin, ThinTimeBin {
    static final long serialVersionUID = 3382616009719283754L;

    protected List steps = new ArrayList();

    public synchronized void addStep(String step) {
        steps.add(step);
    }

    public TimeBin create() {
        return new TimeBinTrail();
    }

    public void transfer(TimeBin source) {
        add(source);
    }

    public synchronized void add(TimeBin source) {
        steps.addAll(((TimeBinTrail) source).steps);
    }

    public void informNow(long now) {
    }

    public boolean needTransfer(long now) {
        return false;
    }

    public String[] getFieldNames() {
        return new String[] { "steps", "trail" };
    }

    /** "steps" is their number, "trail" the steps separated by spaces. */
    public synchronized String getField(String fieldName) {
        if ("steps".equals(fieldName)) {
            return String.valueOf(steps.size());
        }
        if ("trail".equals(fieldName)) {
            StringBuffer trail = new StringBuffer();
            for (int i = 0; i < steps.size(); i++) {
                trail.append(i > 0 ? " " : "").append(steps.get(i));
            }
            return trail.toString();
        }
        return null;
    }

    public void setField(String fieldName, String value) {
        throw new UnsupportedOperationException("not supported");
    }

    public String toString() {
        return "trail" + steps;
    }
}
