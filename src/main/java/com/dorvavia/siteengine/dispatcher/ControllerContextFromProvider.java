/*
 * Builds a controller context whose content model and content id are read live from a
 * CurrentContentProvider on each call. All other values come from the inherited setters and
 * getters.
 */
package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;
import com.dorvavia.siteengine.mvc.dispatcher.CurrentContentProvider;

public class ControllerContextFromProvider extends ControllerContextImpl
{

    private CurrentContentProvider currentContentProvider;

    public ControllerContextFromProvider(CurrentContentProvider currentContentProvider)
    {
        this.currentContentProvider = currentContentProvider;
    }

    @Override
    public Model getContentModel()
    {
        return currentContentProvider.getModel();
    }

    @Override
    public ContentId getContentId()
    {
        return currentContentProvider.getContentId();
    }
}
