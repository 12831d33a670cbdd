/*
 * Accepts content only when both a time filter and a state filter accept it, either for a single
 * content or for a pair of meta data and content. The time check runs first, and the state check
 * runs only if the time check passes.
 */
package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ContentAndReferenceMetaDataFilter combining a {@link TimeStateFilter} and a
 * {@link ContentStateFilter}.
 */
@PublicApi
public class StandardFrontContentFilter implements ContentFilter, ContentAndReferenceMetaDataFilter
{
    /**
     * Field initializers run before the constructor body, so the filters passed to the protected
     * constructor replace these values.
     */
    private TimeStateFilter timeStateFilter = new TimeStateFilter();

    private ContentStateFilter contentStateFilter = new ContentStateFilter();

    public StandardFrontContentFilter()
    {
        this(new TimeStateFilter(), new ContentStateFilter());
    }

    /**
     * Lets subclasses supply their own filters, for example a TimeStateFilter subclass that
     * overrides the filter time.
     */
    protected StandardFrontContentFilter (TimeStateFilter timeStateFilter,
                                          ContentStateFilter contentStateFilter)
    {
        this.timeStateFilter = timeStateFilter;
        this.contentStateFilter = contentStateFilter;
    }

    public boolean accept(ReadOnlyCMServer cmServer, ContentRead content)
        throws CMException
    {
        return timeStateFilter.accept(cmServer, content) &&
        contentStateFilter.accept(cmServer, content);
    }

    public boolean accept(ReadOnlyCMServer cmServer,
                          ReferenceMetaData referenceMetaData,
                          ContentRead content)
        throws CMException
    {
        // TimeStateFilter skips a null meta data or content, while ContentStateFilter passes both
        // to its state tests without a null check.
        return timeStateFilter.accept(cmServer, referenceMetaData, content) &&
        contentStateFilter.accept(cmServer, referenceMetaData, content);
    }
}
