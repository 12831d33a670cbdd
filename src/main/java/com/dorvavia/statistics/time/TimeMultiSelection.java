package com.dorvavia.statistics.time;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps track of arbitrary numbers of non-contiguous time intervals.
 * Time representations are chosen as in TimeSelection.
 * <p>
 * Logically, this is just a set of time selections,
 * kept as an ordered set of intervals where contiguous or overlapping
 * intervals are joined.
 * Its methods that access the intervals are synchronized.
 */
@PublicApi
public class TimeMultiSelection
    implements Serializable
{
    /**
     * Changing this breaks reading instances serialized with the current value.
     */
    static final long serialVersionUID = 3048802968279743170L;

    /**
     * The set is ordered by TimeInterval.compareTo, and TreeSet also uses it, not equals, to find
     * and reject duplicates. pack keeps overlapping or adjacent neighbours merged.
     */
    protected TreeSet<TimeInterval> intervals =
        new TreeSet<TimeInterval>();

    /**
     * Union in a single time selection.
     * Any interval in this that overlaps sel or the next or previous
     * selection are joined together into one contiguous interval.
     * Intervals not overlapping are left untouched.
     */
    public void union(TimeSelection add)
    {
        union(new TimeInterval(add, add));
    }

    /**
     * Union in a new interval into this.
     * Any interval in this that overlaps interval or is adjacent to it
     * is joined together into one contiguous interval.
     * Intervals not overlapping are left untouched.
     */
    public synchronized void union(TimeInterval add)
    {
        // The caller's instance is stored, not copied, and pack may later widen it in place. An
        // interval comparing equal to one already held is not added.
        intervals.add(add);
        pack();
    }

    /**
     * Checks membership of a time selection.
     * The result is the same as asking any TimeInterval in this wether
     * it {@link TimeInterval#isWithin(TimeSelection)}.
     *
     * @param sel The time selection to check for.
     * @return this intersects sel
     */
    public synchronized boolean contains(TimeSelection sel)
    {
        return findInterval(sel) != null;
    }

    /**
     * Finds an interval in this containing time selection.
     * @param sel The selection to look for.
     * @return an interval i in this such that i.isWithin(sel);
     * or, null if no such interval exists.
     */
    public synchronized TimeInterval findInterval(TimeSelection sel)
    {
        TimeInterval[] arr = intervals
            .toArray(new TimeInterval[0]);
        TimeInterval key = new TimeInterval(sel, sel);
        // Example, selections numbered in one resolution, with intervals 1–3 and 6–9. For 7, the
        // insertion point is past 6–9, so the preceding interval is checked. For 6, the key sorts
        // before 6–9 (same start, smaller end), so the interval at the insertion point matches.
        int i = Arrays.binarySearch(arr, key);

        // Search failed, element not present; use the insertion point
        if (i < 0) i = -i - 1;

        // Interval at the insertion point
        if (i < arr.length && arr[i].isWithin(sel))
            return arr[i];

        // Otherwise try the preceding interval
        if (--i >= 0 && i < arr.length && arr[i].isWithin(sel))
            return arr[i];

        return null;
    }


    /**
     * Removes a single interval specifically from this.
     * @param interval The interval to remove, and all of its extent.
     * If interval is not an exact element of this, nothing happens.
     */
    public synchronized void removeInterval(TimeInterval interval)
    {
        // TreeSet locates the element by compareTo.
        intervals.remove(interval);
    }

    /**
     * Removes a single time selection from this.
     * Splits the interval of this containing sel in two, and
     * exactly sel is no longer included in any interval taken from this.
     * Any intervals that become empty as a result are sorted out.
     * @param sel The time to remove.
     */
    public synchronized void remove(TimeSelection sel)
    {
        TimeInterval interval = findInterval(sel);
        if (interval != null) {
            // The old interval leaves first; otherwise pack would merge the split parts straight
            // back into it.
            removeInterval(interval);
            TimeInterval[] split = interval.removeSplit(sel);
            if (split[0] != null) union(split[0]);
            if (split[1] != null) union(split[1]);
        }
    }

    /**
     * Joins contiguous intervals in the collection.
     * If two neighbouring intervals overlap or are adjacent,
     * they are joined into the earlier one.
     * Other (disjoint) intervals are left untouched.
     */
    protected synchronized void pack()
    {
        TimeInterval[] arr = intervals
            .toArray(new TimeInterval[0]);
        for (int i = 0; i < arr.length - 1; i++) {
            // Both are taken out before union mutates arr[i], because changing an element's bounds
            // while it is in the TreeSet would break the set's ordering.
            if (arr[i].hasNonEmptyIntersection(arr[i+1])) {
                intervals.remove(arr[i]);
                intervals.remove(arr[i+1]);
                arr[i].union(arr[i+1]);
                intervals.add(arr[i]);
                arr[i+1] = arr[i];
            }
        }
    }

    /**
     * Returns the first time selection of the first interval.
     */
    public synchronized TimeSelection getFirst()
    {
        // null is returned both when the set is empty and when the first interval is open to the
        // past.
        if (!intervals.isEmpty()) {
            TimeInterval firstInterval = intervals.first();
            return firstInterval.getFrom();
        }
        else {
            return null;
        }
    }
    
    /**
     * Returns the last time selection of the last interval.
     */
    public synchronized TimeSelection getLast()
    {
        // null is returned both when the set is empty and when the last interval is open to the
        // future.
        if (!intervals.isEmpty()) {
            TimeInterval lastInterval = intervals.last();
            return lastInterval.getTo();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the previous time selection of the multi selection.
     * If selection is within an interval starting before it, the selection
     * before it is returned; otherwise the last time selection of the
     * preceding interval. If there is no preceding interval then null is returned.
     * <p/>
     * See {@link #getFirst} and {@link #getLast}.
     *
     * @param selection the upper limit for the previous selection
     *
     * @return the previous time selection or null
     */
    public synchronized TimeSelection getPrevious(TimeSelection selection)
    {
        // headSet holds only intervals sorting strictly before the key, so an interval starting at
        // selection is excluded. Open-start intervals sort first and are included.
        SortedSet<TimeInterval> head = intervals.headSet(new TimeInterval(selection, selection));

        if (!head.isEmpty()) {
            TimeInterval interval = head.last();

            if (interval.isWithin(selection)) {
                selection = selection.previous();
            }
            else {
                selection = interval.getTo();
            }
        }
        else {
            selection = null;
        }

        return selection;
    }


    public synchronized TimeSelectionIterator timeSelectionIterator()
    {
        // The iterator gets a copy of the current array, so later unions do not change its
        // sequence; the interval objects themselves are shared.
        return new TimeSelectionIterator(
            intervals.toArray(new TimeInterval[0]));
    }

    /**
     * Returns the time span covered by this instance.
     * @return The time span, in milliseconds, from the start of the
     * first interval's from to the end of the last interval's to,
     * if there are any intervals in this instance; Long.MAX_VALUE if the
     * first is open to the past or the last open to the future; else 0.
     */
    public synchronized long getTimeSpan()
    {
        if (!intervals.isEmpty()) {
            TimeInterval first = intervals.first();
            TimeInterval last = intervals.last();
            TimeSelection from = first.getFrom();
            TimeSelection to = last.getTo();
            if (from == TimeInterval.UNLIMITED || to == TimeInterval.UNLIMITED)
                return Long.MAX_VALUE;
            // For example, a single interval from and to one selection spans exactly that
            // selection's length.
            return to.next().getStartTime() - from.getStartTime();
        }
        else {
            return 0;
        }
    }

    /**
     * Gets a string list of the constituent time intervals.
     * Uses the toString method of TimeInterval to describe each individual
     * interval in this, in order.
     */
    public synchronized String toString()
    {
        StringBuffer buf = new StringBuffer();
        Iterator interIT = intervals.iterator();
        while (interIT.hasNext()) {
            if (buf.length() > 0) buf.append(",");
            TimeInterval interval = (TimeInterval)interIT.next();
            buf.append(interval.toString());
        }
        // An empty set prints as ().
        if (buf.length() == 0) buf.append("()");
        return buf.toString();
    }

    /**
     * Displays a string representation of the class on System.out.
     */
    public void describe()
    {
        System.out.println(toString());
    }

    /**
     * Writes this to a data output stream.
     * <ul>
     * <li> write an int: this.intervals.size()
     * <li> for each interval:<br>
     * write the interval using TimeInterval.write(DataOutputStream).
     * </ul>
     * @see TimeInterval#write(DataOutputStream)
     */
    public void write(DataOutputStream dos)
        throws IOException
    {
        TimeInterval[] inter;
        // Only the array copy is taken under the lock, so stream I/O does not hold the monitor.
        // The copied intervals are the same objects the set holds.
        synchronized (this) {
            inter = intervals.toArray(new TimeInterval[0]);
        }
        dos.writeInt(inter.length);
        for (int i = 0; i < inter.length; i++)
            inter[i].write(dos);
    }

    /**
     * Creates a time multi selection by reading from a data input stream.
     * @see #write(DataOutputStream)
     */
    public static TimeMultiSelection create(DataInputStream dis,
                                            Calendar cal)
        throws IOException
    {
        TimeMultiSelection tms = new TimeMultiSelection();
        int n = dis.readInt();
        for (int i = 0; i < n; i++) {
            TimeInterval interval = TimeInterval.create(dis, cal);
            // Going through union re-packs the intervals as they are read, so overlapping or
            // adjacent intervals in the stream are joined.
            tms.union(interval);
        }
        return tms;
    }
}
