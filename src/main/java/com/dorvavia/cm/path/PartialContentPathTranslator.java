package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A path translator that creates paths from a certain moment in an existing path.
 */
@PublicApi
public interface PartialContentPathTranslator extends ContentPathTranslator {
    /**
     * Atempt to create an absolute path that represents the object of the last element in the
     * array. Thepassed in array is assumed to be correct up to (but excluding) the <code>startFrom</code>
     * index.
     * @param contentIds an array with content ids. 
     * @param startFrom the first index in the array to start from.
     * @return the absolute path representing the last element of the array.
     * @throws CMException if there is an error. The path creator should avoid producing erroneous paths
     * rather than throwing exceptions if possible. 
     */
    public String createPath(ContentId[] contentIds, int startFrom) throws CMException;
}
