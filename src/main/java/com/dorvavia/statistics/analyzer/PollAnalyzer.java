package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.TimeBinInt;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * Counts the votes of POLL messages (fields pollId, questionId, optionId) per
 * "pollId/questionId/optionId", and the votes since the poll began under that key plus ".acc",
 * which each new time bin group takes over: the counts that the poll managers read from the
 * latest group of the analyzer "pollanalyzer".
 */
public class PollAnalyzer extends CommonAnalyzerBase {
    static final long serialVersionUID = 5273049261840031827L;

    private static final String ACCUMULATED = ".acc";

    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
        String key;
        try {
            key = msg.getFieldAsString("pollId") + '/' + msg.getFieldAsString("questionId") + '/'
                + msg.getFieldAsString("optionId");
        } catch (NoSuchFieldException e) {
            return;
        }
        ((TimeBinInt) context.findTimeBin(timeSelection, key, TimeBinInt.class.getName())).add(1);
        ((TimeBinInt) context.findTimeBin(timeSelection, key + ACCUMULATED, TimeBinInt.class.getName())).add(1);
    }

    /**
     * Each ".acc" total already holds the votes before it, so a summary keeps the highest (the latest)
     * instead of adding the totals of every source group and the total carried over.
     */
    protected void addToSummary(Object key, TimeBin target, TimeBin source) {
        if (!((String) key).endsWith(ACCUMULATED)) {
            super.addToSummary(key, target, source);
        } else if (((TimeBinInt) source).get() > ((TimeBinInt) target).get()) {
            ((TimeBinInt) target).set(((TimeBinInt) source).get());
        }
    }

    public void setupNewTimeBinGroup(TimeBinGroup current, TimeBinGroup next, ServerAnalyzerContext context) {
        super.setupNewTimeBinGroup(current, next, context);
        if (current == null || next == null || current == next) {
            return;
        }
        KeyedTimeBin[] bins = current.getKeyTimeBins();
        for (int i = 0; i < bins.length; i++) {
            if (bins[i].bin != null && ((String) bins[i].key).endsWith(ACCUMULATED) && next.getTimeBin(bins[i].key) == null) {
                TimeBinInt total = new TimeBinInt();
                total.add(bins[i].bin);
                next.putTimeBin(bins[i].key, total);
            }
        }
    }
}
