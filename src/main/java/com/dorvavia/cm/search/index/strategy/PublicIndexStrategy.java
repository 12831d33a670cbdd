/*
 * Configures a Lucene index over the default stage version of content of the "Article" major, and
 * asks for an index optimization about once a night. initialize restores the next optimization
 * time from the index metadata, or picks 03:00 tomorrow, then sets the candidate list model, the
 * KeepDefaultStageStrategy update strategy, the document builders and the search service strategy.
 * getAdditionalTriggers reads and advances that same nextOptimizeDate field and writes each new
 * value back to the metadata, so the schedule survives a restart.
 */
package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.index.CandidateFactory;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.StandardCandidateFactory;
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
 * The default strategy for building public search index. Indexes the default stage
 * version of articles. The getAdditionalTriggers() method triggers an index
 * optimization once each night. A PublicSearchService instance is used to search
 * for documents in the index.
 */

@PublicApi
public class PublicIndexStrategy extends LuceneIndexStrategy implements IndexStrategy,
        RemoteSearchableStrategy, TriggerFactoryStrategy {
    private static String CLASS = PublicIndexStrategy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private static final String NEXT_OPTIMIZE_DATE = "nextOptimizeDate";

    /**
     * Null until initialize or the first getAdditionalTriggers call sets it.
     */
    private Date nextOptimizeDate = null;

    public PublicIndexStrategy() {
    }

    @Override
    public void initialize(IndexContext indexContext) {
        try {
            // see when we are supposed to optimize
            String nextOptimizeDateStr = indexContext.getMetaData(NEXT_OPTIMIZE_DATE);
            if (nextOptimizeDateStr != null) {
                try {
                    // Uses the same default DateFormat that getAdditionalTriggers uses to store
                    // the value. If parsing fails, the date stays null and the check below falls
                    // back to the next night.
                    nextOptimizeDate = DateFormat.getInstance().parse(nextOptimizeDateStr);
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "initialize",
                            "Could not parse next optimize date: " + nextOptimizeDateStr, e);
                }
            }
            if (nextOptimizeDate == null) {
                nextOptimizeDate = getNextNight();
            }

            logger.info("Next optimization for '" + indexContext.getName() + "' will be trigged after "
                    + nextOptimizeDate);

            int[] majorsToIndex = new int[1];
            // Only this one major is indexed, at the default stage version. This matches
            // KeepDefaultStageStrategy, which points each inserted candidate at its default stage
            // version.
            majorsToIndex[0] = indexContext.getCMServer().getMajorByName("Article");
            int versionToIndex = VersionedContentId.DEFAULT_STAGE_VERSION;

            // candidate list model keeps track of main documents
            StandardCandidateListModel listModel = new StandardCandidateListModel(indexContext,
                    majorsToIndex, versionToIndex);
            CandidateFactory cdFactory = new StandardCandidateFactory(majorsToIndex,
                    versionToIndex);
            listModel.setCandidateFactory(cdFactory);
            // getCandidateIterator in IndexStrategyBase reads this model, so it must be set before
            // candidates are asked for.
            setCandidateListModel(listModel);

            // keep the default stage version in the index
            UpdateStrategy strategy = new KeepDefaultStageStrategy();
            setUpdateStrategy(strategy);

            // set up a document builder for policy content
            addBuilder(new StandardPolicyDocumentBuilder());
            // addBuilder keys builders by class name, so the localization builder sits beside the
            // standard one. Its own main builders are held inside it. Builders then run in the
            // order they were added.
            LocalizationDocumentBuilder localizationBuilder = new LocalizationDocumentBuilder();
            localizationBuilder.addMainDocumentBuilder(new ContentNameDocumentBuilder());
            localizationBuilder.addMainDocumentBuilder(new StandardPolicyDocumentBuilder());
            addBuilder(localizationBuilder);

            // set the search service strategy to be used
            SearchServiceStrategy searchServiceStrategy = new PublicSearchServiceStrategy();
            setSearchServiceStrategy(searchServiceStrategy);

        } catch (Exception e) {
            // Any exception stops configuration at that step and is only logged, so the steps
            // after it are skipped.
            logger.logp(Level.WARNING, CLASS, "initialize", "Could not configure strategy", e);
        }

    }

    public int getRebindInterval() {
        return 0;
    }

    public Object getAdditionalTriggers(IndexContext indexContext) {
        // Example: the date is 03:00 tomorrow. Calls before that time return null. The first call
        // after it returns OPTIMIZE and moves the date to 03:00 of the day after that call. When
        // the date is null, the call only schedules one and returns null.
        if (nextOptimizeDate == null || nextOptimizeDate.before(new Date())) {
            boolean doOptimize = (nextOptimizeDate != null);
            nextOptimizeDate = getNextNight();
            indexContext.setMetaData(NEXT_OPTIMIZE_DATE, DateFormat.getInstance().format(
                    nextOptimizeDate));

            if (doOptimize) {
                return IndexStrategy.TRIGGER_OPTIMIZE;
            }
        }

        return null;
    }

    private Date getNextNight() {
        Calendar calendar = TimeUtil.getPlatformDefaultCalendar();
        calendar.setTime(new Date());
        // Seconds are cleared but not milliseconds. Called at 14:20 or at 01:00, it returns 03:00
        // of the next calendar day, never of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }
}
