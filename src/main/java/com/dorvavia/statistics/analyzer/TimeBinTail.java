/*
 * A bounded log of the most recent steps, oldest first, kept in a LinkedList under the bin's lock.
 * addStep appends a step and trims from the front. needTransfer is always true, so when a new
 * group follows, the setup creates an empty tail with the same limit, and transfer copies the
 * steps into it. add does the same for summaries, and getField reports the number of steps and the
 * last step's time, id and message.
 */
package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * The last maxSteps time steps (time, id, message, data) of a tail, carried on to later groups.
 */
public class TimeBinTail implements TimeBin, ThinTimeBin {
    static final long serialVersionUID = -2419006372151826301L;

    /** One time step. */
    public static class Step implements Serializable {
        static final long serialVersionUID = 5562099031736410225L;
        public long time;
        public int id;
        public String msg;
        public Serializable data;

        Step(long time, int id, String msg, Serializable data) {
            this.time = time;
            this.id = id;
            this.msg = msg;
            this.data = data;
        }

        public String toString() {
            return time + ":" + id + ":" + msg;
        }
    }

    /**
     * The most steps kept; with 0 every addStep leaves the list empty again.
     */
    protected int maxSteps;
    protected LinkedList<Step> steps = new LinkedList<Step>();

    public TimeBinTail(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    public synchronized void addStep(long time, int id, String msg, Serializable data) {
        steps.addLast(new Step(time, id, msg, data));
        // Trimming from the front keeps the newest maxSteps: with a limit of 3 and steps a,b,c,
        // adding d leaves b,c,d.
        while (steps.size() > maxSteps) {
            steps.removeFirst();
        }
    }

    public synchronized Step[] getSteps() {
        return steps.toArray(new Step[steps.size()]);
    }

    public TimeBin create() {
        return new TimeBinTail(maxSteps);
    }

    public synchronized void transfer(TimeBin source) {
        // The steps are taken as a snapshot under the source's lock and re-added one by one, so
        // this tail's own limit applies. Merging into a non-empty tail keeps the last steps in
        // insertion order, not in time order.
        Step[] src = ((TimeBinTail) source).getSteps();
        for (int i = 0; i < src.length; i++) {
            addStep(src[i].time, src[i].id, src[i].msg, src[i].data);
        }
    }

    public void add(TimeBin source) {
        transfer(source);
    }

    public void informNow(long now) {
    }

    public boolean needTransfer(long now) {
        return true;
    }

    public String[] getFieldNames() {
        return new String[] { "steps", "lastTime", "lastId", "lastMsg" };
    }

    public synchronized String getField(String fieldName) {
        if ("steps".equals(fieldName)) {
            return String.valueOf(steps.size());
        }
        // The last* fields are null while the tail is empty, but "steps" still gives "0".
        if (steps.isEmpty()) {
            return null;
        }
        Step last = steps.getLast();
        if ("lastTime".equals(fieldName)) {
            return String.valueOf(last.time);
        }
        if ("lastId".equals(fieldName)) {
            return String.valueOf(last.id);
        }
        if ("lastMsg".equals(fieldName)) {
            return last.msg;
        }
        return null;
    }

    public void setField(String fieldName, String value) {
        throw new UnsupportedOperationException("not supported");
    }

    public String toString() {
        return steps.toString();
    }
}
