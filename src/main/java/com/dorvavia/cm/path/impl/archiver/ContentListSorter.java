/*
 * Orders a list of content references with the injected comparator.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.ContentReference;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContentListSorter {
    private final Comparator<ContentReference> contentRefComparator;

    public ContentListSorter(Comparator<ContentReference> contentRefComparator) {
        this.contentRefComparator = contentRefComparator;
    }
    
    public List<ContentReference> sortContentList(List<ContentReference> list) {
        // Sorts in place and returns the same list; Collections.sort is stable, so references with
        // equal times keep their filtered order.
        Collections.sort(list, contentRefComparator);
        return list;
    }
}
