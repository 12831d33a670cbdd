/*
 * Serves reports straight from the analyzer context. Every key of a selection's time bin group
 * becomes a report name, child reports are picked from that list by request path, and the
 * extractor turns a bin into one number. init must run first, because every method that reads
 * reports goes through the stored context.
 */
package com.dorvavia.statistics;

import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.visitor.RequestPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Presenter base: every key of a selection's group is a report, children are found by request
 * path, and a TimeBinInt or a ThinTimeBin's first field gives the number.
 */
public class CommonPresenter implements Presenter {
    static final long serialVersionUID = -1503209788123576453L;

    /**
     * Not serialized with the presenter, so after deserialization it is null until init is called
     * again.
     */
    protected transient AnalyzerContext context;

    public CommonPresenter() {
    }

    public void init(AnalyzerContext context) {
        this.context = context;
    }

    public AnalyzerContext getAnalyzerContext() {
        return context;
    }

    public String[] getReportTypes() {
        return new String[] { "value" };
    }

    /**
     * The report type is ignored. If the selection has no group, the result is an empty array.
     */
    public String[] getReports(String type, TimeSelection selection) {
        List result = new ArrayList();
        TimeBinGroup group = context.getTimeBinGroup(selection);
        if (group != null) {
            for (Iterator i = group.getKeySet().iterator(); i.hasNext();) {
                result.add(i.next().toString());
            }
        }
        return (String[]) result.toArray(new String[0]);
    }

    public String[] getChildReports(String type, String report, TimeSelection selection) {
        String[] all = getReports(type, selection);
        List result = new ArrayList();
        // A null report is read as the root path "/". Each candidate is checked against it, so the
        // work grows with the number of keys.
        RequestPath parent = new RequestPath(report == null ? "/" : report);
        for (int i = 0; i < all.length; i++) {
            if (parent.isParentOf(new RequestPath(all[i]))) {
                result.add(all[i]);
            }
        }
        return (String[]) result.toArray(new String[0]);
    }

    public TimeBinDataExtractor getTimeBinDataExtractor(String reportType) {
        return new TimeBinDataExtractor() {
            public Number extractData(TimeBin bin) {
                // TimeBinInt is checked first and gives its count. A ThinTimeBin gives its first
                // field parsed as a Double, or null when it has no fields or reading or parsing
                // throws. Any other bin counts as 0.
                if (bin instanceof TimeBinInt) {
                    return new Integer(((TimeBinInt) bin).get());
                }
                if (bin instanceof com.dorvavia.statistics.thinclient.ThinTimeBin) {
                    com.dorvavia.statistics.thinclient.ThinTimeBin tb = (com.dorvavia.statistics.thinclient.ThinTimeBin) bin;
                    String[] names = tb.getFieldNames();
                    try {
                        return names.length > 0 ? Double.valueOf(tb.getField(names[0])) : null;
                    } catch (RuntimeException e) {
                        return null;
                    }
                }
                return new Integer(0);
            }
        };
    }

    /**
     * Filters a group, sorts it and returns at most the first count bins; keys gets their keys.
     */
    public static TimeBin[] getFilteredAndSorted(AnalyzerContext context, TimeBinGroup group,
                                                 TimeBinFilter filter,
                                                 KeyedTimeBinComparator comparator,
                                                 int count, Vector keys) {
        TimeBinGroup filtered = context.getFilteredTimeBinGroupCopy(group, filter);
        // The count is clamped to the filtered key count. For example, a count of 10 with 4 keys
        // gives 4 bins, and -1 gives all 4.
        if (count < 0 || count > filtered.getKeyCount()) {
            count = filtered.getKeyCount();
        }
        TimeBin[] bins = new TimeBin[count];
        // The bins are filled from index 0 on, and keys receives their keys in the same order.
        context.sortTimeBinGroup(filtered, comparator, bins, keys, 0);
        return bins;
    }
}
