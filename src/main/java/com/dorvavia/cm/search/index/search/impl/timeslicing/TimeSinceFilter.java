/*
 * Returns a new list, in input order, of the entries whose time is at or after since (inclusive).
 * The input list is left unchanged.
 */
package com.dorvavia.cm.search.index.search.impl.timeslicing;

import java.util.ArrayList;
import java.util.List;

public class TimeSinceFilter {

    public List<TimeComparable> filter(List<TimeComparable> listToFilter, long since) {
        List<TimeComparable> filteredList = new ArrayList<>();

        for (TimeComparable timeComparable : listToFilter) {
            if (timeComparable.getTime() >= since) {
                filteredList.add(timeComparable);
            }
        }

        return filteredList;
    }
}
