package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.TimeBin;

import java.util.ArrayList;
import java.util.List;

/**
 * The trail of a TrailAnalyzer; it records nothing yet, so it stays empty.
 */
public class TimeBinTrail implements TimeBin {
    static final long serialVersionUID = 3382616009719283754L;

    protected List steps = new ArrayList();

    public TimeBin create() {
        return new TimeBinTrail();
    }

    public void transfer(TimeBin source) {
    }

    public void add(TimeBin source) {
        steps.addAll(((TimeBinTrail) source).steps);
    }

    public void informNow(long now) {
    }

    public boolean needTransfer(long now) {
        return false;
    }

    public String toString() {
        return "trail" + steps;
    }
}
