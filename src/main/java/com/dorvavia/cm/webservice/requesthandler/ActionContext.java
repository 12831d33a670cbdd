package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;

/**
 * Holds information relevant for the process, such as the ContentId and the Content.
 */
public interface ActionContext
{
    /**
     * Set along the way so that later actions can read what earlier ones found.
     */
    public void setContentId(ContentId contentId);
    
    public ContentId getContentId();
    
    public void setContent(Content content);
    
    public Content getContent();
}
