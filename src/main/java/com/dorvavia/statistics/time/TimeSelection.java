package com.dorvavia.statistics.time;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One interval of a TimeResolution, identified by its start time and optionally cut off at
 * upToTime (exclusive). An upToTime of -1 means the whole interval.
 */
@PublicApi
public class TimeSelection implements Comparable<TimeSelection>, Serializable {

    static final long serialVersionUID = -4440263910652498308L;

    protected TimeResolution resolution;

    protected long startTime;

    protected long upToTime; //see note below

    /**
     *
     * @param resolution
     * @param startTime
     * @param upToTime Specifies that the bucket should accumulate objects to and EXCLUDING the given upToTime. If <0, then the complete bucket is used.
     */
    public TimeSelection (TimeResolution resolution, long startTime, long upToTime) {
        this.resolution = resolution;
        this.startTime = startTime;
        // Every negative value becomes -1, so the == -1 checks in covers and getLastTime mean
        // "complete interval".
        if (upToTime < 0) this.upToTime = -1;
        else this.upToTime = upToTime;
    }

    /**
     * The start time is stored as given, not aligned. TimeResolution.createSelection aligns it.
     */
    public TimeSelection(TimeResolution resolution, long startTime) {
        this(resolution, startTime, -1);
    }



    /**
     * The copy shares the same TimeResolution object.
     */
    protected TimeSelection (TimeSelection src) {
        this(src.resolution, src.startTime, src.upToTime);
    }

    public TimeResolution getTimeResolution() {
        return resolution;
    }

    public long getStartTime() {return startTime;}

    public Date getStartTimeAsDate() {
        return new Date(startTime);
    }

    public Date getLastTimeAsDate() {
        return new Date(getLastTime());
    }

    /** From creation time, this bucket will accumulate up to this time (None inclusive) */
    public long getUpToTime() {
        return upToTime;
    }

    public TimeSelection getClone() {return new TimeSelection (this);}

    /** Equality is for a certain resolution AND intervall AND upToTime */
    public boolean equals(Object obj) {
        if (obj instanceof TimeSelection) {
            int d = compareTo((TimeSelection)obj);
            return (d == 0);
        }
        return false;
    }

    /** For a certain resolution AND intervall AND upToTime */
    public int hashCode() {
        // upToTime is left out, which is allowed since equal selections share start and
        // resolution. Example: start 1,000,000 ms with HOUR gives 1000 + 21*702 = 15742.
        return (int)(startTime / 1000) + 21*resolution.hashCode();
    }

    public int compareTo (TimeSelection other) {
        // A null argument sorts after this. Otherwise the order is start time, then resolution
        // code, then upToTime; a complete selection (-1) sorts before any cut-off one.
        if (other == null) return -1;   //non-null first
        if (startTime < other.getStartTime()) {
            return -1;
        }
        if (startTime > other.getStartTime()) {
            return 1;
        }
        int d = resolution.compareTo(other.resolution);
        if (d != 0) return d;
        if (upToTime == other.getUpToTime()) return 0;
        if (upToTime < other.getUpToTime()) return -1;
        return 1;
    }




    /**
     * previous and next return complete intervals; upToTime is not carried over.
     */
    public TimeSelection previous() {
        return new TimeSelection (resolution, resolution.getPreviousStartTime(startTime));
    }
    public TimeSelection next() {
        return new TimeSelection (resolution, resolution.getNextStartTime(startTime));
    }

    /** Create a selection based on this, but accumulate to the previous of the given sel */
    public TimeSelection previousAccum (TimeSelection sel) {
        // The cut-off point comes from sel's resolution, which may differ from this one's.
        return new TimeSelection (resolution, startTime, sel.getTimeResolution().getPreviousStartTime(sel.getStartTime()));
    }
    /** Create a selection based on this, but accumulate to the next of the given sel */
    public TimeSelection nextAccum (TimeSelection sel) {
        return new TimeSelection (resolution, startTime, sel.getTimeResolution().getNextStartTime(sel.getStartTime()));
    }
    /** Create a selection based on this, but accumulate to the given sel */
    public TimeSelection createAsAccum (TimeSelection sel) {
        return new TimeSelection (resolution, startTime, sel.getStartTime());
    }



    /** Returns a list of TimeSelection objects of another time resolution
     * which are covered by this TimeSelection.
     * For example, assume this selection represents the calendar date 2005-02-07
     * (that is, its resolution is DAY) and we ask it to list all covered HOURs,
     * this method returns a list of TimeSelection objects that represent the hours
     * of the day February 7:
     * [TimeSelection(hour 2005-02-07 00:00), TimeSelection(hour 2005-02-07 01:00), ... ,
     * TimeSelection(hour 2005-02-07 23:00)].
     * @param res The finer grained resolution, example: HOUR
     * @return The list of TimeSelection. Each TimeSelection is uniuqe with respect to equals/hashCode.
     */
    public List getCoveredTimeSelections(TimeResolution res) {
        Vector v = new Vector();
        // Lists whole sub-intervals and ignores upToTime. Each step uses res, so DAY to HOUR
        // usually gives 24 entries, but 23 or 25 on a daylight-saving change day in the calendar's
        // zone. The start is used as is, so entries are res bucket starts only when startTime is
        // one.
        long afterTime = resolution.getNextStartTime(startTime); //first outside the period
        for (long t = startTime; t < afterTime; t=res.getNextStartTime(t)) {
            TimeSelection ts = new TimeSelection(res,t);
            v.add(ts);
        }
        return v;
    }

    /** Return an iterator over the minimum possible elements of TimeSelection an instance of this TimeSelection covers, given the resolution. */
    public Iterator getCoveredTimeSelectionIterator(TimeResolution res) {
        TimeSelection from = new TimeSelection(res, getStartTime());
        TimeSelection to;

        // calling previous on next.getStartTime() is because of other sanity checks that happen
        if (upToTime <= 0) { to = new TimeSelection(res, next().getStartTime()); to = to.previous(); }
        else { to = new TimeSelection(res, res.getStartTime(upToTime - 1)); }

        // An upToTime of 0 is handled like -1 here, unlike in getLastTime. For a complete interval
        // the end is the last res bucket before next(). Otherwise the end is the res bucket
        // holding upToTime - 1.
        return new TimeSelectionIterator (new TimeInterval(from, to));
    }

    public String toString() {
        return "TimeSelection=" + toString(1);
    }

    public void describe() {
        System.out.println(toString());
    }

    /* returns the last time contained in this time selection.
     */
    public long getLastTime() {
        // Last contained millisecond: a complete HOUR from 10:00 ends at 10:59:59.999; one cut at
        // 10:20 ends at 10:19:59.999.
        if (upToTime < 0) return next().getStartTime() - 1;
        return upToTime - 1;
    }

    /** Does the time port fall into this time selection? */
    public boolean covers(long time) {
        // Both ends are inclusive, using getLastTime.
        if (time < startTime) return false;
        if (time > getLastTime()) return false;
        return true;
    }

    /**
     * Figures out if a TimeSelection is covered by this TimeSelection.
     *
     * @param selection
     * @return true if this is a bigger TimeSelection than selection or if they are the same; otherwise false.
     */
    public boolean covers(TimeSelection selection) {
        boolean result = false;

        if (selection == null) {
            return false;
        }

        // Finer and coarser follow TimeResolution.compareTo, i.e. the numeric codes, not interval
        // lengths. In the finer branch, the upToTime of neither selection is consulted.
        int resolutionComparison = selection.getTimeResolution().compareTo(this.getTimeResolution());

        if (resolutionComparison < 0) {
            // selection resolution is finer than this one

            if     (selection.getStartTime() >= getStartTime() &&
                    selection.next().getStartTime() <= this.next().getStartTime()
            )
            {
                // selection is covered by this timeSelection

                result = true;
            }
        } else if (resolutionComparison == 0) {
            // selection resolution is equal to this one

            if (selection.getStartTime() == this.getStartTime()) {

                if (this.getUpToTime() == -1) {
                    // this timeSelection is not accumulated =>
                    // selection is covered

                    result = true;
                } else {
                    // this timeSelection is accumulated

                    if (selection.getUpToTime() == -1) {
                        // selection is not accumulated =>
                        // selection is not covered

                        result = false;
                    } else {
                        // selection is accumulated

                        result = selection.getUpToTime() <= this.getUpToTime();
                    }
                }
            }
        } else {
            // selection resolution is coarser than this one
            // (resolutionComparison > 0)

            if ((selection.getStartTime() >= this.getStartTime()) && selection.getUpToTime() != -1) {

                // selection is accumulated

                if (this.getUpToTime() != -1) {

                    // upToTime is set in both time selections,
                    // but still it could be the upToTime in this TimeSelection that is the limiting factor

                    result =  selection.getUpToTime() <= this.getUpToTime();
                } else {

                    // upToTime is not set. Check if the selection is in the range of this timeSelection

                    result =  selection.getUpToTime() <= this.next().getStartTime();
                }
            }
        }

        return result;
    }


    public void write(DataOutputStream dos) throws IOException {
        // 24 bytes: code and n as ints, then start and upToTime as longs. create reads them in the
        // same order.
        resolution.write(dos);
        dos.writeLong(startTime);
        dos.writeLong(upToTime);
    }

    public static TimeSelection create(DataInputStream dis, Calendar cal) throws IOException {
        TimeResolution res = TimeResolution.create(dis, cal);
        long start = dis.readLong();
        long upToTime = dis.readLong();
        return new TimeSelection (res, start, upToTime);
    }

    public String toString(int verbose) {
        // Uses pattern "yyyyMMdd_HHmm" in the resolution's calendar. Example: a complete HOUR at
        // 2005-02-07 10:00 gives "HOUR_6_-1_20050207_1000_C".
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setCalendar(getCalendar());
        sdf.applyPattern("yyyyMMdd_HHmm");
        return resolution.getResolutionName() + "_" + resolution.getResolution() + "_" + resolution.getResolutionParam() + "_" +
                sdf.format(new Date(startTime)) + "_" + (upToTime >= 0 ? sdf.format(new Date(upToTime)) : "C");
    }


    /**
     * Expects a prefix without underscores, then code_param_yyyyMMdd_HHmm_upTo and an optional
     * ".ext"; the first underscore ends the prefix. upTo is seconds after the start, and anything
     * not a number means complete. Returns null rather than throwing on any failure.
     */
    public static TimeSelection createTimeSelection (String spec, Calendar calendar) {
        try {
            //something like FREE_SECONDS_3_9999999-19991110_1700_20000101_1100.0_C_20001008_1032_2.statr
            int firstUnderscore = spec.indexOf("_");
            if (firstUnderscore < 0) return null;
            String timeSelPart = spec.substring(firstUnderscore + 1);
            int resEnd = timeSelPart.indexOf("_");
            if (resEnd < 0) return null;
            int paramEnd = timeSelPart.indexOf("_", resEnd+1);
            if (paramEnd < 0) return null;

            int thirdUnderscore = timeSelPart.indexOf("_", paramEnd+1);
            if (thirdUnderscore < 0) return null;
            int upToStart = timeSelPart.indexOf("_", thirdUnderscore+1);
            if (upToStart < 0) return null;
            int dotIndex = timeSelPart.indexOf(".", upToStart+1);
            if (dotIndex < 0) dotIndex = timeSelPart.length();

            String resStr = timeSelPart.substring(0, resEnd);
            String resParamStr = timeSelPart.substring(resEnd+1, paramEnd);
            String upToStr = timeSelPart.substring(upToStart + 1, dotIndex);

            int resId = Integer.parseInt(resStr);
            int resParam = Integer.parseInt(resParamStr);

            long withinMillis = -1;
            try {
                // Example: upTo "1200" gives 1,200,000 ms, so upToTime is start + 20 minutes. A
                // negative count gives a complete selection.
                withinMillis = Long.parseLong(upToStr) * 1000;    //was in seconds in the file name
            } catch (Exception e) {
            }

            String timePart = timeSelPart.substring(paramEnd + 1);
            int dotPos = timePart.lastIndexOf(".");
            if (dotPos > 0) {
                timePart = timePart.substring(0, dotPos);
            }
            // Not needed for a numeric upTo, since parse reads only the leading date and time and
            // ignores the rest.
            int cPos = timePart.indexOf("_C");
            if (cPos > 0) {
                timePart = timePart.substring(0, cPos);
            }
            //2000 01 01 11 00
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
            sdf.setCalendar(calendar);
            Date date = sdf.parse(timePart);
            TimeResolution res = new TimeResolution(resId, resParam, calendar);
            // The parsed time is aligned to the interval start, so a minute inside the interval is
            // accepted.
            long startTime = res.getStartTime(date.getTime());
            TimeSelection sel = new TimeSelection(res, startTime, withinMillis < 0 ? -1 : startTime + withinMillis);
            return sel;
        } catch (Exception e) {
            // Errors are printed, not thrown.
            e.printStackTrace();
            return null;
        }
    }

    public Calendar getCalendar() {
        return resolution.getCalendar();
    }

}
