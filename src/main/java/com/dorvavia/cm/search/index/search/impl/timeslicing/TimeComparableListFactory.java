/*
 * Converts each hit of a search result into a TimeComparable, in hit order, using
 * TimeComparableFactoryImpl. Invalid documents are logged and skipped, so the list can be shorter
 * than the hit count. An empty result gives an empty list.
 */
package com.dorvavia.cm.search.index.search.impl.timeslicing;

import com.dorvavia.cm.search.index.search.SearchHit;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;

public class TimeComparableListFactory {
    private final TimeComparableFactoryImpl timeComparableFactoryImpl;

    private final static Logger LOG = LogUtil.getLog();

    public TimeComparableListFactory(TimeComparableFactoryImpl timeComparableFactoryImpl) {
        this.timeComparableFactoryImpl = timeComparableFactoryImpl;
    }

    public List<TimeComparable> createList(SearchResult searchResult) {
        List<TimeComparable> list = new ArrayList<TimeComparable>();

        for (SearchHit hit : searchResult.getSearchHits()) {
            Document document = hit.getDocument();

            try {
                TimeComparable timeComparable = timeComparableFactoryImpl.create(document);
                list.add(timeComparable);
            } catch (InvalidDocumentException e) {
                LOG.log(Level.WARNING, "Invalid document when creating TimeComparable.", e);
            }

        }

        // Throws only if every hit failed. For example, 3 hits that are all invalid throw, while 3
        // hits with 1 valid return a list of 1.
        if (searchResult.getSearchHitsSize() > 0 && list.size() == 0) {
            throw new InvalidDocumentException("All documents in search " +
                "result are invalid. Corrupt index?");
        }

        return list;
    }

}
