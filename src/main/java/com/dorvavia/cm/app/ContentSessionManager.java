package com.dorvavia.cm.app;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * getContentSession returns the existing session for an id when there is one, and otherwise
 * creates one. Asking for a session can therefore open one.
 */
@PublicApi
public interface ContentSessionManager {
    /**
     * Gets an array containing the ID's of all the content handled by a
     * <code>Content Session</code> at the moment.
     *
     * @return  an array containing the content ID's of the content handled by open <code>ContentSession's</code>
     *
     * @see     ContentSession
     */
    ContentId[] getOpenContentIds();

    /**
     * 
     * @param contentId
     * @return Returns a ContentSession for a ContentId. If a content session already exists a reference to it should be returned.
     *         Will not only be used to retrieve already open sessions but also to create new sessions.
     */
    ContentSession getContentSession(ContentId contentId);

}
