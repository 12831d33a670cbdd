package com.dorvavia.statistics.csv;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an article's page views per period from the article analyzer, whose bins are keyed by
 * content id (a count field "int0", else the first field).
 */
public class ArticleStatisticsFactory {
    private final ThinAnalyzerContext context;

    public ArticleStatisticsFactory(ThinAnalyzerContext context) {
        this.context = context;
    }

    /**
     * The page views of the periods periods of resolution up to the one holding time, oldest
     * first; 0 where the analyzer has nothing.
     */
    public List<ArticleStatistic> createStatistics(String contentId, long time,
                                                   TimeResolution resolution, int periods) {
        TimeSelection sel = resolution.createSelection(time);
        for (int i = 1; i < periods; i++) {
            sel = sel.previous();
        }
        List<ArticleStatistic> result = new ArrayList<ArticleStatistic>();
        for (int i = 0; i < periods; i++) {
            result.add(new ArticleStatistic(sel.getStartTime(), getPageViews(sel, contentId)));
            sel = sel.next();
        }
        return result;
    }

    protected int getPageViews(TimeSelection sel, String contentId) {
        ThinTimeBinGroup group = context.getThinTimeBinGroup(sel);
        ThinTimeBin bin = group == null ? null : group.getThinTimeBin(contentId);
        if (bin == null) {
            return 0;
        }
        String value = bin.getField("int0");
        if (value == null) {
            String[] names = bin.getFieldNames();
            value = names != null && names.length > 0 ? bin.getField(names[0]) : null;
        }
        try {
            return value == null ? 0 : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
