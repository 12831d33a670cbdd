package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A chain of filters used to decide the content of a list. A {@link ContentListFilterChain} contains
 * instances of {@link ContentReferenceFilter} and {@link ContentAndReferenceMetaDataFilter}. For each
 * item in the list we call each filter in the chain one by one until one of them rejects the item or
 * we reach the end of the list. If all filters accept the item it is included in the output.
 */
@PublicApi
public class ContentListFilterChain implements Cloneable
{
    protected final static String CLASS = ContentListFilterChain.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Filters run in insertion order and the first rejection wins. With no filters every item is
     * kept unless loading its content fails.
     */
    private final ArrayList contentReferenceFilters;
    private final ArrayList contentAndReferenceMetaDataFilters;

    public ContentListFilterChain ()
    {
        contentReferenceFilters = new ArrayList();
        contentAndReferenceMetaDataFilters = new ArrayList();
    }

    private ContentListFilterChain (ArrayList contentReferenceFilters, ArrayList contentAndReferenceMetaDataFilters)
    {
        this.contentReferenceFilters = contentReferenceFilters;
        this.contentAndReferenceMetaDataFilters = contentAndReferenceMetaDataFilters;
    }

    /**
     * Adds a {@link ContentReferenceFilter}. Only the {@link com.dorvavia.cm.ContentReference} is
     * passed to the filter. Note that you may add several
     * {@link ContentReferenceFilter ContentReferenceFilters} and they are used in the order they 
     * were added.
     * @param filter The filter to add.
     * @see #addFilter(com.dorvavia.cm.client.filter.ContentAndReferenceMetaDataFilter) 
     */
    public void addFilter (ContentReferenceFilter filter)
    {
        contentReferenceFilters.add(filter);
    }

    /**
     * Adds a ContentAndReferenceMetaDataFilter. Both the referred content and the reference meta
     * data are passed to the filter. Note that you may add
     * several {@link ContentAndReferenceMetaDataFilter ContentAndReferenceMetaDataFilters} and they
     * are used in the order they were added.
     * @param filter The filter to add.
     * @see  #addFilter(com.dorvavia.cm.client.filter.ContentReferenceFilter) 
     */
    public void addFilter (ContentAndReferenceMetaDataFilter filter)
    {
        contentAndReferenceMetaDataFilters.add(filter);
    }

    /**
     * Get a duplicate of this filter chain. Normal {@link ContentReferenceFilter ContentReferenceFilters}
     * and {@link ContentAndReferenceMetaDataFilter ContentAndReferenceMetaDataFilters} are shared with
     * the new filter chain. This method clones any 
     * {@link SingleThreadedFilter SingleThreadedFilters} to make them thread safe.
     */
    public Object clone ()
    {
        // The shallow copy shares ordinary filters with this chain. Only SingleThreadedFilter
        // entries are then replaced by their own clones.
        ArrayList list1 = (ArrayList)contentReferenceFilters.clone();

        // Make a clone of all filters that are single threaded.
        for (int i = list1.size() - 1; i >= 0; i--)
        {
            ContentReferenceFilter filter = (ContentReferenceFilter)list1.get(i);
            if (filter instanceof SingleThreadedFilter)
            {
                list1.set(i, ((SingleThreadedFilter)filter).clone());
            }
        }

        ArrayList list2 = (ArrayList)contentAndReferenceMetaDataFilters.clone();

        // Make a clone of all filters that are single threaded.
        for (int i = list2.size() - 1; i >= 0; i--)
        {
            ContentAndReferenceMetaDataFilter filter = (ContentAndReferenceMetaDataFilter)list2.get(i);
            if (filter instanceof SingleThreadedFilter)
            {
                list2.set(i, ((SingleThreadedFilter)filter).clone());
            }
        }

        // The private constructor takes the lists without copying, so the clone owns the fresh
        // lists built above.
        return new ContentListFilterChain(list1, list2);
    }

    /**
     * Pass a <code>ContentList</code> through this instance's filter chain and return the list of 
     * content references that passed all filters.
     * @param cmServer The {@link ReadOnlyCMServer} used to fetch content and to pass to the filters.
     * @param contentList The {@link ContentListRead} to filter.
     * @return A <code>ContentListRead</code> containing only {@link ContentReference ContentReferences} that has been accepted
     * by all filters.
     */
    public ContentListRead getFilteredContentList (ReadOnlyCMServer cmServer, ContentListRead contentList)
        throws CMException
    {
        // Accepted references keep their original relative order.
        List tmpList = new ArrayList ();
        
        int size = contentList.size ();
        for (int i = 0; i < size; i++)
        {
            ContentReference currRef = contentList.getEntry (i);

            boolean keep = true;

            // Let all filters that only looks at the referred content id vote whether the current list
            // item should be included.
            if (keep)
            {
                for (Iterator iterator = contentReferenceFilters.iterator(); 
                     iterator.hasNext();)
                {
                    ContentReferenceFilter filter = (ContentReferenceFilter)iterator.next();
                    // A CMException thrown by a filter is not caught here and aborts filtering of
                    // the whole list.
                    if (!filter.accept (cmServer, currRef))
                    {
                        keep = false;
                        break;
                    }
                }
            }

            // The content is fetched even when a reference filter has already rejected the item.
            ContentRead co = null;
            try
            {
                ContentId coId = currRef.getReferredContentId ();
                // A null referred id leaves co null, and the meta-data filters then receive null
                // content.
                if (coId != null)
                {
                    co = cmServer.getContent (coId);
                }
            }
            catch (CMException e)
            {
                // An item whose content cannot be read is dropped without logging. A
                // RuntimeException also drops it but is logged.
                keep = false;
            }
            catch (RuntimeException e)
            {
                keep = false;

                logger.logp(Level.WARNING, CLASS, "getFilteredContentList", "Runtime exception while calling getContent", e);
            }

            // Let all filters that can look at every part of the list item vote whether the current
            // list item should be included.
            if (keep)
            {
                // Unlike the content, failing to load meta data does not drop the item. The
                // filters simply receive null meta data.
                ReferenceMetaData refMetaData = null;
                try
                {
                    ContentId refId = currRef.getReferenceMetaDataId ();
                    if (refId != null)
                    {
                        // If the fetched content is not a ReferenceMetaData, the
                        // ClassCastException is a RuntimeException, so it is logged and meta data
                        // stays null.
                        refMetaData = (ReferenceMetaData)cmServer.getContent (refId);
                    }
                }
                catch (CMException e)
                {
                    // Ignore, use null as reference meta data
                }
                catch (RuntimeException e)
                {
                    logger.logp(Level.WARNING, CLASS, "getFilteredContentList", 
                                "Runtime exception while calling getContent", e);
                }

                for (Iterator iterator = contentAndReferenceMetaDataFilters.iterator(); 
                     iterator.hasNext();)
                {
                    ContentAndReferenceMetaDataFilter filter = (ContentAndReferenceMetaDataFilter)iterator.next();
                    // A CMException from these filters propagates and ends the whole call.
                    if (!filter.accept (cmServer, refMetaData, co))
                    {
                        keep = false;
                        break;
                    }
                }
            }

            if (keep)
            {
                tmpList.add (currRef);
            }
        }

        // The result keeps the source list's storage group and holds only the accepted references.
        return new ListContentList (tmpList, contentList.getContentListStorageGroup());
    }
}
