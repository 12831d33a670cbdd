/*
 * A time bin holding a single counter. Message handlers raise it with add(int), summaries fold
 * other TimeBinInts in with add(TimeBin), and the thin-client view exposes it as the one field
 * "int0". needTransfer is false, so a new group starts without it.
 */
package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinTimeBin;

/**
 * A time bin holding one int, summed when summarizing.
 */
public class TimeBinInt implements TimeBin, ThinTimeBin {
    static final long serialVersionUID = 2817361093471103512L;

    protected int value;

    public TimeBinInt() {
    }

    public int get() {
        return value;
    }

    public synchronized void set(int value) {
        this.value = value;
    }

    public synchronized void add(int n) {
        value += n;
    }

    public TimeBin create() {
        return new TimeBinInt();
    }

    public void transfer(TimeBin source) {
    }

    public synchronized void add(TimeBin source) {
        // The source must be a TimeBinInt, and the sum wraps around on int overflow.
        value += ((TimeBinInt) source).value;
    }

    public void informNow(long now) {
    }

    public boolean needTransfer(long now) {
        return false;
    }

    public String[] getFieldNames() {
        return new String[] { "int0" };
    }

    public String getField(String fieldName) {
        return "int0".equals(fieldName) ? String.valueOf(value) : null;
    }

    public void setField(String fieldName, String value) {
        // Other field names are ignored, and text that is not a number makes parseInt throw
        // NumberFormatException.
        if ("int0".equals(fieldName)) {
            set(Integer.parseInt(value));
        }
    }

    public String toString() {
        return String.valueOf(value);
    }
}
