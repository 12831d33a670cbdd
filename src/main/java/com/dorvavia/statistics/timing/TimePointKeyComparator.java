/*
 * Orders TimePointKey objects by delegating to TimePointKey.compare, which checks the server id
 * first, then the key parts.
 */
package com.dorvavia.statistics.timing;

import java.util.Comparator;

public class TimePointKeyComparator
    implements Comparator
{
    public int compare(Object a, Object b)
    {
        TimePointKey keyA=(TimePointKey)a;
        TimePointKey keyB=(TimePointKey)b;
        return TimePointKey.compare(keyA, keyB);
    }
}
