/*
 * Plain mutable holder for the content id and content that actions pass along during one request;
 * both fields stay null until some action sets them.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;

public class ActionContextImpl implements ActionContext
{
    private ContentId contentId;
    private Content content;
    
    @Override
    public Content getContent()
    {
        return content;
    }

    @Override
    public ContentId getContentId()
    {
        return contentId;
    }

    @Override
    public void setContent(Content content)
    {
        this.content = content;
    }

    @Override
    public void setContentId(ContentId contentId)
    {
        this.contentId = contentId;
    }
}
