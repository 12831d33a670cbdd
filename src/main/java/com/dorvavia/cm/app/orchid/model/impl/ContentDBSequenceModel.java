/*
 * Pages through content ids found by a database search expression, keeping only the ids that a
 * filter built on ReadPermissionContentIdFilter accepts, until a slice of the requested size is
 * filled. Each search asks the server for limit ids at the current offset, filters them, and then
 * moves the offset forward by limit. The loop stops when a page comes back null or short, when
 * enough ids have been kept, or when the search cap is reached. The result records the absolute
 * position of the last kept id and whether the cap cut the slice short.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.util.ContentIdListFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentDBSequenceModel extends ContentSequenceModelBase
{
    private static String CLASS = ContentDBSequenceModel.class.getName();
    private static Logger logger = 
        Logger.getLogger(ContentDBSequenceModel.CLASS);

    private SearchExpression searchExpr = null;
    /**
     * Caps how many server searches a single slice request may run; the default is seven.
     */
    private int maximumNumberOfDbSearches = 7;
            
    /**
     * Sets the <code>SearchExpression</code>
     */
    public void setSearchExpression(SearchExpression searchExpr)
    {
        this.searchExpr = searchExpr;
    }
    
    /**
     * Gets the <code>SearchExpression</code>
     */
    public SearchExpression getSearchExpression()
    {
        return this.searchExpr;    
    }
    
    public void setMaximumNumberOfDbSearches(int maximumNumberOfDbSearches)
    {
        this.maximumNumberOfDbSearches = maximumNumberOfDbSearches;
    }
    
    public ContentSequenceModel.Result getSequenceSlice(int limit, int offset)
    {
        ArrayList<ContentId> resultList = 
            new ArrayList<ContentId>(limit);

        ContentIdListFilter listFilter =
            new ContentIdListFilter(new ReadPermissionContentIdFilter(getCMServer()));

        int hits = 0;
        int remainingLimit = limit;
        int numberOfSearches = 0;
        int end = 0;
        
        boolean lastHit = false;

        // If every page keeps 3 of 10 ids with limit 10, hits go 3, 6, 9 after searches at offsets
        // 0, 10 and 20, and the loop continues at offset 30.
        while(!lastHit && hits < limit && numberOfSearches < maximumNumberOfDbSearches) {
            ContentId[] pageIds = getContentIds(limit, offset);

            numberOfSearches++;

            // A page shorter than limit means the search has no more ids, so this pass is the
            // final one.
            if (pageIds == null || pageIds.length < limit) {
                lastHit = true;
            }

            List<ContentId> contentIds;

            if (pageIds != null) {
                contentIds = Arrays.asList(pageIds);
            } else {
                contentIds = Collections.emptyList();
            }

            // The returned indexes are positions within pageIds, which is why kept ids are read
            // back from that array; remainingLimit asks only for what is still missing.
            int[] indexes = listFilter.filter(contentIds, remainingLimit);

            for (int i = 0; i < indexes.length; i++) {
                resultList.add(pageIds[indexes[i]]);
            }

            hits += indexes.length;
            remainingLimit = limit - hits;
            if (indexes.length > 0) {
                // Position of the last kept id counted from the start of the search, e.g. offset
                // 20 and page index 7 give 27.
                end = offset + indexes[indexes.length - 1];
            }
            offset += limit;
        }

        // The last flag is true only when the search cap, not the end of the data, stopped the
        // slice short of limit.
        return new ResultWithOffsetImpl(resultList, -1, end, lastHit, 
                                        !lastHit && hits < limit && numberOfSearches >= maximumNumberOfDbSearches);
    } 
    
    /**
     * Returns null on any failure, and the loop treats that as an empty final page.
     */
    private ContentId[] getContentIds(int limit, int offset)
    {
        
        try {
            ContentId[] contentIds = getCMServer().findContentIdsBySearchExpression(
                    searchExpr, limit, offset
            );
            return contentIds;
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "getContentIds",
                        "Could not fetch content ids from server", e);
        }
        return null;
    }
}
