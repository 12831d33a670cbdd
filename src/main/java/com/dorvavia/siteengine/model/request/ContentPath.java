/*
 * Declares a list of content ids with path accessors for the head, the last element, the tail and
 * sub-paths.
 */
package com.dorvavia.siteengine.model.request;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

@PublicApi
public interface ContentPath extends List<ContentId>
{
    /**
     * Built through the factory's varargs method with no arguments, which gives a path of size
     * zero.
     */
    public static final ContentPath EMPTY_PATH = ContentPathFactory.getInstance().createPath();
    
    public abstract ContentId getHeadContent();

    public abstract ContentId[] getAsArray();
    
    public abstract ContentId[] getPath();

    public abstract boolean hasNextDepartment();

    public abstract ContentId getArticle();

    public abstract ContentId getLast();

    public abstract ContentPath getTailPath();

    public abstract ContentPath getSubPath(int fromIndex, int toIndex);

}
