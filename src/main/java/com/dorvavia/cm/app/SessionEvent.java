/*
 * Event whose source is a content id and which also carries an action string; getSourceContentId
 * casts the stored source back to ContentId.
 */
package com.dorvavia.cm.app;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.EventObject;

@PublicApi
public class SessionEvent extends EventObject
{
    private String action;

    public SessionEvent(ContentId contentId, String action)
    {
        super(contentId);
        this.action = action;
    }

    public ContentId getSourceContentId()
    {
        return (ContentId) getSource();
    }
    
    public String getAction()
    {
        return action;
    }
}
