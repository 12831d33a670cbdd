package com.dorvavia.statistics.time;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * A means of selecting an arbitrary time interval. Used by the
 * TimeMultiSelection class to keep an ordered set of time intervals.
 * <p>
 * The from and to of the interval are included; the interval represents
 * the set of times that TimeMultiSelection.contains should
 * return true for.
 * <p>
 * If from is null (UNLIMITED), the interval is considered unbounded to the past.
 * If to is null (UNLIMITED), the interval is considered unbounded to the future.
 */
@PublicApi
public class TimeInterval implements Comparable, Serializable
{
    /**
     * Changing this breaks reading instances serialized with the current value.
     */
    static final long serialVersionUID = 1802235751808133539L;

    /**
     * null stands for an open bound, so == and != against UNLIMITED are plain null checks.
     */
    public final static TimeSelection UNLIMITED = null;
    protected TimeSelection from;
    protected TimeSelection to;

    public TimeInterval()
    {
        this(UNLIMITED, UNLIMITED);
    }

    public TimeInterval(TimeSelection from, TimeSelection to)
    {
        this.from = from;
        this.to = to;
    }

    public TimeInterval(TimeInterval src)
    {
        from = src.from;
        to = src.to;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof TimeInterval) {
            TimeInterval ms = (TimeInterval)obj;
            if (from == ms.from && to == ms.to)
                return true;
            if (from != ms.from && to != ms.to)
                return false;
            return (from == null ? ms.from == null : from.equals(ms.from)) &&
                (to == null ? ms.to == null : to.equals(ms.to));
        }
        return false;
    }

    public int hashCode()
    {
        int hash = 21;
        if (from != null) hash = from.hashCode();
        if (to != null) hash = 21 * hash + to.hashCode();
        return hash;
    }

    public TimeSelection getFrom()
    {
        return from;
    }

    public TimeSelection getTo()
    {
        return to;
    }

    public long getStartTime()
    {
        // 0 is also returned for an open start, so it cannot be told apart from a bound at the
        // epoch.
        if (from == null) return 0;
        return from.getStartTime();
    }

    /**
     * Returns the last millisecond of this interval
     * @return the start of the selection after to, minus one;
     *         0 if the interval is unbounded to the future.
     */
    public long getEndTime()
    {
        // to is inclusive: if to is a day, the end is the last millisecond of that day. An open
        // end also returns 0.
        if (to == null) return 0;
        return to.next().getStartTime() - 1;
    }

    /**
     * Checks if this interval represents an empty set.
     * @return from > to; false if either from or to is unlimited.
     */
    public boolean isEmpty()
    {
        if (from == UNLIMITED || to == UNLIMITED)
            return false;
        // Only start times are compared, so an interval whose from and to are the same selection
        // is not empty.
        return from.getStartTime() > to.getStartTime();
    }

    /**
     * Extends the interval with another.
     * Any time in either interval is in the result.
     */
    public void union(TimeInterval add)
    {
        // The result is the hull of both intervals, so any gap between two disjoint intervals
        // becomes covered. TimeMultiSelection.pack calls this only after hasNonEmptyIntersection.
        if (getFrom() != UNLIMITED) { // Unlimited into past already
            if (add.getFrom() == UNLIMITED)
                from = UNLIMITED; // add is unlimited into past
            else if (add.getFrom().getStartTime() <
                     getFrom().getStartTime())
                from = add.getFrom(); // added from is before from
            // else nothing, add.from on boundary
        }
        if (getTo() != UNLIMITED) { // Unlimited into future already
            if (add.getTo() == UNLIMITED)
                to = UNLIMITED; // add is unlimited into future
            else if (add.getTo().getStartTime() >
                     getTo().getStartTime())
                to = add.getTo(); // added to is after to
            // else nothing, add.to on boundary
        }
    }

    /**
     * Intersects this with another interval.
     * @param other the other interval to intersect with.
     * @throws NullPointerException if other is null.
     */
    public void intersect(TimeInterval other)
    {
        intersect(this, other, this);
    }

    /**
     * Intersects two intervals.
     * The arguments are unmodified unless used as result.
     * @param a One of the intervals to intersect.
     * @param b The other interval to intersect.
     * @param result Where to deposit the intersection.
     * @throws NullPointerException if a or b or result is null.
     */
    public static void intersect(TimeInterval a,
                                 TimeInterval b,
                                 TimeInterval result)
    {
        // Start from a's bounds
        if (result != a) {
            result.from = a.from;
            result.to = a.to;
        }

        // This keeps the later start and the earlier end. Bounds are compared by start time only,
        // so bounds of different resolutions compare by where they begin.
        if (b.getFrom() != UNLIMITED &&
            (result.getFrom() == UNLIMITED ||
             b.getFrom().getStartTime() > result.getFrom().getStartTime())) {
            // b limited into past; b.from after result.from
            result.from = b.from;
        }

        if (b.getTo() != UNLIMITED &&
            (result.getTo() == UNLIMITED ||
             b.getTo().getStartTime() < result.getTo().getStartTime())) {
            // b limited into future; b.to before result.to
            result.to = b.to;
        }
    }

    /**
     * Checks if a time selection is within this interval.
     * @param sel The time selection to check.
     * @return This interval contains sel.
     */
    public boolean isWithin(TimeSelection sel)
    {
        // Only sel's start is tested, so a coarser selection that starts inside but runs past to
        // still counts as within.
        if (from != UNLIMITED &&
            sel.getStartTime() < from.getStartTime())
            return false; // too early

        if (to != UNLIMITED &&
            sel.getStartTime() > to.getStartTime())
            return false; // too late

        return true;
    }

    /**
     * Tests if this and another interval have an intersection.
     * Computes and tests intersection interval nonemptyness.
     * Also returns true if the intervals are adjacent, i.e. the
     * selection after one interval's to is the other's from.
     * @param interval The interval to test intersection against.
     * @return The intervals overlap or are adjacent.
     * @throws NullPointerException If interval is null.
     */
    public boolean hasNonEmptyIntersection(TimeInterval interval)
    {
        TimeInterval result = new TimeInterval();
        intersect(this, interval, result);
        // The adjacency tests are reached only when the intersection is empty.
        if (!result.isEmpty() ||
            (getTo() != UNLIMITED && getTo().next().equals(interval.getFrom())) ||
            (interval.getTo() != UNLIMITED && interval.getTo().next().equals(getFrom())))
            return true;
        return false;
    }

    /**
     * Removes one time selection from this interval.
     * Splits this interval into two nonoverlapping parts that exactly
     * exclude a specified time selection within this interval.
     * @param sel The time to be removed; precondition that it's in this.
     * @return Two new disjoint intervals. The time selection is excluded from
     * both subintervals. Any interval that has become empty is
     * returned as null.
     */
    public TimeInterval[] removeSplit(TimeSelection sel)
    {
        TimeInterval[] result = new TimeInterval[2];
        // Example with days: removing day 3 from days 1 to 5 gives 1–2 and 4–5. Removing day 1
        // gives a first part from day 1 to day 0, which is empty and becomes null. A part with an
        // open bound is never empty.
        result[0] = new TimeInterval(from, sel.previous());
        result[1] = new TimeInterval(sel.next(), to);
        if (result[0].isEmpty()) result[0] = null;
        if (result[1].isEmpty()) result[1] = null;
        return result;
    }

    /**
     * Compares to another interval, first by from and then by to.
     * Unlimited bounds sort before limited ones.
     * @param obj The object to compare to.
     * @throws ClassCastException If obj is not coercable to this type.
     */
    public int compareTo(Object obj)
    {
        TimeInterval other = (TimeInterval)obj;
        // Open starts sort first, and two open starts are ordered by their to bounds.
        if (from == UNLIMITED) {
            if (other.from != UNLIMITED)
                return -1;
        }
        else if (other.from == UNLIMITED)
            return 1;
        int d = from == UNLIMITED ? 0 : from.compareTo(other.from);
        if (d != 0)
            return d; // from different
        // With equal starts, an open end sorts before a limited one.
        if (to == UNLIMITED) {
            if (other.to == UNLIMITED)
                return 0;
            return -1;
        } else if (other.to == UNLIMITED)
            return 1;
        else
            return to.compareTo(other.to);
    }

    /**
     * Gets a time selection iterator for all individual selections with
     * a given resolution, covering this interval.
     * @param res The resolution of the covered time selections.
     * @return An iterator for the selections in resolution res from
     * getFrom() to getTo(); an empty iterator if either bound is unlimited.
     */
    public Iterator getCoveredTimeSelectionIterator(TimeResolution res)
    {
        if (from == UNLIMITED || to == UNLIMITED)
            return new ArrayList(0).iterator();

        // Both bounds are restated in res from their own start and up-to times before iterating.
        TimeSelection a = new TimeSelection(res,
                                            from.getStartTime(),
                                            from.getUpToTime());
        TimeSelection b = new TimeSelection(res,
                                            to.getStartTime(),
                                            to.getUpToTime());

        return new TimeSelectionIterator(new TimeInterval(a, b));
    }

    /**
     * Returns a string representation of the interval.
     * This is primarily for debug and testing purposes.
     * Use describe to print it to System.out.
     */
    public String toString()
    {
        return (from != null ? from.toString() : "UNLIMITED") +
            "-" + (to != null ? to.toString() : "UNLIMITED");
    }

    /**
     * Displays a string representation of the class on System.out.
     */
    public void describe()
    {
        System.out.println(toString());
    }

    /**
     * Writes this to a DataOutputStream. Concretely:
     * write a 0 or 1 byte depending on if from is unlimited;
     * write TimeSelection.write(from) if 1.
     * Then write a 0 or 1 byte for unlimited or not to;
     * write TimeSelection.write(to) if 1.
     * @see #create(DataInputStream, Calendar)
     */
    public void write(DataOutputStream dos)
        throws IOException
    {
        // Each bound is one marker byte: 1 followed by the selection, or 0 for open. create reads
        // the same layout.
        if (from != UNLIMITED) {
            dos.write(1);
            from.write(dos);
        } else {
            dos.write(0);
        }
        if (to != UNLIMITED) {
            dos.write(1);
            to.write(dos);
        } else {
            dos.write(0);
        }
    }

    /**
     * Creates a new TimeInterval whose extent is read from a DataInputStream.
     * @see #write(DataOutputStream)
     */
    public static TimeInterval create(DataInputStream dis,
                                      Calendar calendar)
        throws IOException
    {
        TimeInterval interval = new TimeInterval();
        // read() returns -1 at end of stream, and any marker other than 1 leaves the bound open
        // instead of failing.
        int m = dis.read();
        if (m == 1)
            interval.from = TimeSelection.create(dis, calendar);
        m = dis.read();
        if (m == 1)
            interval.to = TimeSelection.create(dis, calendar);
        return interval;
    }
}
