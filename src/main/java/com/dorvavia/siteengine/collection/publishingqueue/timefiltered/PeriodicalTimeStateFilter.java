/*
 * Narrows a content list to the contents whose metadata time state is active at a given date,
 * judged separately for the yearly, monthly, weekly and daily periods. The constructor walks the
 * list once and reads each content's "timestate" child policy. It files each content under every
 * period, either as wrapped date spans or, when it has no spans for that period, as an
 * unconditionally included reference. filter(Date) then truncates the date to each period's format
 * and asks each period which contents match. It hands the per-period maps to
 * MapUtil.getIntersection, and the resulting values form the returned read-only list.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.timepublishing.DateSpan;
import com.dorvavia.siteengine.timepublishing.PeriodicalTimeStatePolicy;
import com.dorvavia.siteengine.timepublishing.PeriodicityPolicy;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Filters contentlist with a given date {@link #filter(Date)} according to 
 * each content's meta data time state periodical. 
 */
public class PeriodicalTimeStateFilter
{
    private static final Logger logger = LogUtil.getLog(PeriodicalTimeStateFilter.class);
            
    private final PolicyCMServer cmServer;
    /**
     * One entry per period in a fixed order; the ids double as child policy names under the time
     * state policy, and each entry accumulates spans and references from all contents.
     */
    private PeriodicityType[] periodicityTypes = new PeriodicityType[] { //
            new PeriodicityType("yearly"), //
            new PeriodicityType("monthly"), //
            new PeriodicityType("weekly"), //
            new PeriodicityType("daily") //
    }; 
    /**
     * List size taken at construction; it only gates filter, which returns an empty list when it
     * is zero.
     */
    private int originalSize;

    public PeriodicalTimeStateFilter(PolicyCMServer policyCMServer, ContentList contentList)
    {
        cmServer = policyCMServer;
        try 
        {
            originalSize = contentList.size();
        }
        catch (Exception e)
        {
            // A list whose size cannot be read is treated as empty, so filter returns an empty
            // list, although spans are still collected below.
            originalSize = 0;
        }
        collectFilterSpans(contentList);
    }

    /**
     * Collects the time state date spans of every content in the list.
     * @param contentList
     */
    private void collectFilterSpans(ContentList contentList)
    {
        Iterator iter = contentList.getListIterator();
        while (iter.hasNext())
        {
            ContentReference contentReference = (ContentReference) iter.next();
            processMetaData(contentReference);
        }
    }

    /**
     * get content's metadata 
     */
    private void processMetaData(ContentReference contentReference) 
    {
        // Contents without a metadata id are skipped entirely, so they are not placed under any
        // period and cannot appear in any period's result.
        ContentId metadataId = contentReference.getReferenceMetaDataId();
        if (metadataId != null)
        {
            Policy policy;
            try
            {
                policy = cmServer.getPolicy(metadataId);
                policy = policy.getChildPolicy("timestate");
                // If the metadata's time state is not of the periodical kind, the content is
                // likewise left out of every period.
                if (policy instanceof PeriodicalTimeStatePolicy)
                {
                    PeriodicalTimeStatePolicy timeStatePolicy = (PeriodicalTimeStatePolicy) policy;
                    addToFilters(contentReference, timeStatePolicy);
                }
            }
            catch (CMException e)
            {
                // A failure for one content only skips that content; the rest of the list is still
                // processed.
                logger.log(Level.WARNING, "Unable to get meta data for content");
            }
        }
    }

    private void addToFilters(ContentReference contentReference, PeriodicalTimeStatePolicy timeStatePolicy) 
        throws CMException
    {
        for (int i = 0; i < periodicityTypes.length; i++)
        {
            PeriodicityPolicy periodicityPolicy = (PeriodicityPolicy) timeStatePolicy.getChildPolicy(periodicityTypes[i].getId());
            // Each content overwrites the period's date format, so the format filter uses is the
            // one from the last content that reached this loop.
            periodicityTypes[i].setDateFormat(periodicityPolicy.getDateFormat());
            List dateSpans = periodicityPolicy.getDateSpans();
            // A null or empty span list means the content is not limited in this period, so it
            // goes into the always-included references instead.
            if (dateSpans != null && dateSpans.size() > 0)
            {
                wrapAndAddSpans(periodicityTypes[i], dateSpans, contentReference);
            } 
            else
            {
                periodicityTypes[i].addNonFilteredReference(contentReference);
            }
        }
    }

    private void wrapAndAddSpans(PeriodicityType periodicityType, List dateSpans, ContentReference contentReference)
    {
        for (Iterator iter = dateSpans.iterator(); iter.hasNext();)
        {
            DateSpan dateSpan = (DateSpan) iter.next();
            // Each span is wrapped with its content so that a matching span can be mapped back to
            // the content it belongs to.
            periodicityType.addDateSpan(new WrappedDateSpan(dateSpan, contentReference));
        }
    }
    
    public ContentList filter(Date date)
    {
        if (originalSize > 0)
        {
            // One result map per period, index-aligned with periodicityTypes.
            Map filteredResultMaps[] = new Map[periodicityTypes.length];
            
            for (int i = 0; i < periodicityTypes.length; i++)
            {
                String filterDateFormatString = periodicityTypes[i].getDateFormat();
                // A period whose format was never set, because no content had a periodical time
                // state, contributes an empty map.
                if (filterDateFormatString == null)
                {
                    filteredResultMaps[i] = new HashMap();
                    continue;
                }
                // Formatting and then re-parsing through the period's pattern drops the fields the
                // pattern lacks; for example, with pattern "MM" any day in March becomes March 1,
                // 1970 at midnight.
                DateFormatFilter dateFormatFilter = new DateFormatFilter(new SimpleDateFormat(filterDateFormatString));
                Date filteredDate = dateFormatFilter.filterDate(date);
                // On a parse failure this period's slot holds an empty map in the array passed to
                // getIntersection.
                if (filteredDate != null)
                {
                    filteredResultMaps[i] = periodicityTypes[i].filter(filteredDate);
                }
                else
                {
                    filteredResultMaps[i] = new HashMap();
                }
            }
            // The per-period maps are keyed and valued by the same references, so the values taken
            // below are the content references themselves.
            Map filteredResults = new MapUtil<ContentReference, ContentReference>().getIntersection(filteredResultMaps);
            return ContentListUtil.unmodifiableContentList(new ListBasedContentList(new ArrayList(filteredResults.values())));
        }
        // Reached when the source list was empty or its size could not be read.
        return ContentListUtil.unmodifiableContentList(new ListBasedContentList(new ArrayList()));
    }
    
    /**
     * Per-period state shared by all contents: the wrapped spans of contents limited in this
     * period and the references of contents that are not limited.
     */
    public class PeriodicityType 
    {
        private final String id;
        private List dateSpans = new ArrayList();
        private WrappedDateSpanFilter dateSpanFilter;
        private Map nonFilteredReferences = new HashMap();
        private String dateFormat;
        
        public PeriodicityType(String id)
        {
            this.id = id;
        }
        
        public Map filter(Date filteredDate)
        {
            WrappedDateSpanFilter filter = getDateSpanFilter();
            Map filteredReferences = filter.filter(filteredDate);
            // If no span matches, the unlimited references are returned as the live map rather
            // than a copy; when both sides have entries they are merged, so A matched by a span
            // plus B with no spans yields {A, B}.
            if (filteredReferences.size() == 0)
            {
                return nonFilteredReferences;
            }
            if (nonFilteredReferences.size() == 0)
            {
                return filteredReferences;
            }
            Map mergedReferences = new HashMap();
            mergedReferences.putAll(nonFilteredReferences);
            mergedReferences.putAll(filteredReferences);
            return mergedReferences;
        }
        
        public void addNonFilteredReference(ContentReference contentReference)
        {
            nonFilteredReferences.put(contentReference, contentReference);
        }

        public void setDateFormat(String dateFormat)
        {
            this.dateFormat = dateFormat;
        }
        
        public String getDateFormat()
        {
            return dateFormat;
        }
        public String getId()
        {
            return id;
        }
        
        public void addDateSpan(DateSpan dateSpan)
        {
            dateSpans.add(dateSpan);
        }
        
        public List getDateSpans() 
        {
            return dateSpans;
        }
        
        public WrappedDateSpanFilter getDateSpanFilter()
        {
            // Built on first use from the span list and reused on later calls.
            if (dateSpanFilter == null)
            {
                dateSpanFilter = new WrappedDateSpanFilter(getDateSpans());
            }
            return dateSpanFilter;
        }
        
    }
    
    public static class DateFormatFilter 
    {
        private DateFormat dateFormat;
        public DateFormatFilter(DateFormat dateFormat)
        {
            this.dateFormat = dateFormat;
        }
        
        /**
         * Returns null when the formatted string cannot be parsed back.
         */
        public Date filterDate(Date date)
        {
            String filteredDateString = dateFormat.format(date);
            Date filteredDate;
            try
            {
                filteredDate = dateFormat.parse(filteredDateString);
                
            }
            catch (ParseException e)
            {
                logger.log(Level.WARNING, "Date " + filteredDateString + " of wrong format.");
                filteredDate = null;
            }
            return filteredDate;    
        }
    }
}
