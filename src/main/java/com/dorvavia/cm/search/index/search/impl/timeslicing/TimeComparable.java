/*
 * Pairs a content id with a long time value so entries can be ordered by time. Ordering looks only
 * at the time, while equality and hashing use both the id and the time. So two entries with equal
 * times but different ids compare as 0 yet are not equal, and a sorted set or map keyed on this
 * type would keep only one of them.
 */
package com.dorvavia.cm.search.index.search.impl.timeslicing;

import com.dorvavia.cm.ContentId;

public class TimeComparable implements Comparable<TimeComparable> {

    private final long _time;
    private final ContentId _contentId;

    public TimeComparable(ContentId contentId, long time) {
        _contentId = contentId;
        _time = time;
    }

    public long getTime() {
        return _time;
    }

    public ContentId getContentId() {
        return _contentId;
    }

    @Override
    public String toString() {
        return _contentId + "-" + _time;
    }

    /**
     * Compares two times.
     *
     * @param timeComparable the time to compare to.
     */
    @Override
    public int compareTo(TimeComparable timeComparable) {
        // Compares explicitly rather than subtracting, since subtracting two longs and casting to
        // int could overflow and flip the sign.
        return (this._time == timeComparable.getTime()) ?
            0 :
            this._time < timeComparable.getTime() ? -1 : 1;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_contentId == null) ? 0 : _contentId.hashCode());
        // Folds the high and low 32 bits of the time into one int.
        result = prime * result + (int) (_time ^ (_time >>> 32));
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeComparable other = (TimeComparable) obj;
        // A null id is equal only to another null id.
        if (_contentId == null) {
            if (other._contentId != null)
                return false;
        } else if (!_contentId.equals(other._contentId))
            return false;
        if (_time != other._time)
            return false;
        return true;
    }


}
