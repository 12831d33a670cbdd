package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * Exception thrown when a path is not translatable in some way - for example when a content
 * id can not be recognised in the current context.
 * 
 *
 */
@PublicApi
public class PathTranslationException extends OperationFailureException {
    /**
     * Null unless set by the two-argument constructor or the setter. The list is stored as given.
     */
    private List _contentIdList;
    
    public PathTranslationException(Throwable cause) {
        super(cause);
    }

    public PathTranslationException(Throwable cause, List contentIdList) {
        super(cause);
        setContentIdList(contentIdList);
    }
    
    public List getContentIdList() {
        return _contentIdList;
    }

    public ContentId[] getContentIds() {
        // Requires a list to have been set first. Every element must be a ContentId, or toArray
        // fails.
        return (ContentId[]) _contentIdList.toArray(new ContentId[0]);
    }
    
    public void setContentIdList(List contentIdList) {
        _contentIdList = contentIdList;
    }
}
