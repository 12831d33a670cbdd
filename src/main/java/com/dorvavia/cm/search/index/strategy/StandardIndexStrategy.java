/*
 * Configures a Lucene index strategy for the majors found under the names "Article" and
 * "Department" at version -8. initialize wires up a candidate list model, an update strategy that
 * keeps the latest committed version, two document builders and a search service strategy. It also
 * keeps a next-optimize date, which initialize restores from index metadata and
 * getAdditionalTriggers advances. Once that date has passed, getAdditionalTriggers returns the
 * "OPTIMIZE" trigger and stores the next 03:00 back as metadata. If initialize has not run first,
 * the first trigger check only sets a date and returns null.
 */
package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.event.ContentEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.cm.search.index.CandidateFactory;
import com.dorvavia.cm.search.index.DBListModel;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.StandardCandidateListModel;
import com.dorvavia.cm.search.index.builder.ContentNameDocumentBuilder;
import com.dorvavia.cm.search.index.builder.LocalizationDocumentBuilder;
import com.dorvavia.cm.search.index.builder.StandardPolicyDocumentBuilder;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Indexes content of the Article and Department majors and adds a trigger
 * that optimizes the Lucene index once per night.
 */
@PublicApi
public class StandardIndexStrategy extends LuceneIndexStrategy implements IndexStrategy, RemoteSearchableStrategy,
        TriggerFactoryStrategy {

    private static String CLASS = StandardIndexStrategy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private static final String NEXT_OPTIMIZE_DATE = "nextOptimizeDate";

    /**
     * Null means no schedule is known yet, and getAdditionalTriggers then schedules without
     * optimizing.
     */
    private Date nextOptimizeDate = null;

    @Override
    public void initialize(IndexContext indexContext) {
        // Any exception in setup, such as a failing major lookup, is logged, and every
        // configuration step after it is skipped.
        try {
            // Try to restore next optimization time
            String nextOptimizeDateStr = indexContext.getMetaData(NEXT_OPTIMIZE_DATE);

            if (nextOptimizeDateStr != null) {
                // getAdditionalTriggers writes this value with DateFormat.getInstance().format, so
                // the same default format parses it back. A parse failure leaves the field null,
                // and the fallback below then picks the next night.
                try {
                    nextOptimizeDate = DateFormat.getInstance().parse(nextOptimizeDateStr);
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "initialize", "Could not parse next optimize date: " + nextOptimizeDateStr, e);
                }
            }

            // If not previously set, set it to next night
            if (nextOptimizeDate == null)
                nextOptimizeDate = getNextNight();

            logger.info("Next optimization for '" + indexContext.getName() + "' will be trigged after " + nextOptimizeDate);

            // Majors and version to index
            int[] majorsToIndex = {
                    indexContext.getCMServer().getMajorByName("Article"), indexContext.getCMServer().getMajorByName("Department") };
            // The same value goes to both the list model and the candidate factory, so they select
            // the same version.
            int versionToIndex = -8;

            // Set up standard createListModel
            StandardCandidateListModel listModel = new StandardCandidateListModel(indexContext, majorsToIndex, versionToIndex);

            CandidateFactory cdFactory = new com.dorvavia.cm.search.index.StandardCandidateFactory(majorsToIndex, versionToIndex);
            listModel.setCandidateFactory(cdFactory);

            setCandidateListModel(listModel);

            // Set up standard updateStrategy
            UpdateStrategy strategy = new KeepLatestCommittedStrategy();
            setUpdateStrategy(strategy);

            // Add standard builder
            addBuilder(new StandardPolicyDocumentBuilder());

            // Wraps a content-name builder and a second policy builder as main builders, and is
            // registered after the plain policy builder.
            LocalizationDocumentBuilder localizationBuilder = new LocalizationDocumentBuilder();

            localizationBuilder.addMainDocumentBuilder(new ContentNameDocumentBuilder());
            localizationBuilder.addMainDocumentBuilder(new StandardPolicyDocumentBuilder());

            addBuilder(localizationBuilder);

            // Standard search service strategy is also standard.
            SearchServiceStrategy searchServiceStrategy = new StandardSearchServiceStrategy();
            setSearchServiceStrategy(searchServiceStrategy);

        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initialize", "Could not configure strategy", e);
        }

    }

    @Override
    public int getRebindInterval() {
        return 0;
    }

    /**
     * List model that takes a list of majors to index in addition to the
     * version to index.
     */
    public static class StandardListModel extends DBListModel {
        private final int[] majorsToIndex;

        public StandardListModel(int[] majorsToIndex, int versionToIndex) {
            this.majorsToIndex = majorsToIndex;

            SearchExpression majorExpr = null;

            // Chains one Major term per entry with or. For example, {5, 7} gives
            // Major(5).or(Major(7)). With an empty array majorExpr stays null, and the and call
            // below throws NullPointerException.
            for (int i = 0; i < majorsToIndex.length; i++) {
                if (majorExpr == null)
                    majorExpr = new Major(majorsToIndex[i]);
                else
                    majorExpr = majorExpr.or(new Major(majorsToIndex[i]));
            }

            SearchExpression versionExpr = new Version(versionToIndex);

            // Matches content of any listed major that is also at the given version.
            setCompleteSearchExpression(majorExpr.and(versionExpr));
        }

        @Override
        public ContentId[] getContentIdsForEvent(IndexContext indexContext, Event event) {
            if (event instanceof ContentEvent) {
                ContentId cid = ((ContentEvent) event).getContentId();
                int major = cid.getMajor();

                // Only content events whose major is in the list are passed to the superclass.
                // Non-content events and events for other majors yield null.
                for (int i = 0; i < majorsToIndex.length; i++) {
                    if (major == majorsToIndex[i])
                        return super.getContentIdsForEvent(indexContext, event);
                }
            }
            return null;
        }
    }

    @Override
    public Object getAdditionalTriggers(IndexContext indexContext) {
        // Example: the stored date is yesterday 03:00 and it is now 10:00. The date is in the
        // past, so it moves to tomorrow 03:00, is saved, and "OPTIMIZE" is returned. If the stored
        // date is null, it is set and saved but null is returned.
        if (nextOptimizeDate == null || nextOptimizeDate.before(new Date())) {
            boolean doOptimize = nextOptimizeDate != null;

            nextOptimizeDate = getNextNight();

            // Saving the date lets initialize restore the schedule when the strategy is set up
            // again.
            indexContext.setMetaData(NEXT_OPTIMIZE_DATE, DateFormat.getInstance().format(nextOptimizeDate));

            if (doOptimize)
                return "OPTIMIZE";
        }

        return null;
    }

    /**
     * Get next night, for example tomorrow 03:00
     */
    private Date getNextNight() {
        Calendar calendar = TimeUtil.getPlatformDefaultCalendar();

        calendar.setTime(new Date());
        // Sets today to 03:00:00 and then adds a day, so the result is always tomorrow at 03:00.
        // At 01:00 it returns 03:00 the next day, not two hours later. Milliseconds keep their
        // current value.
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DATE, 1);

        return calendar.getTime();
    }
}
