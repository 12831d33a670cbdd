/*
 * Base for site and page scopes. The content path and content model are fixed at construction, and
 * the statistics model stays null until setStatistics is called.
 */
package com.dorvavia.siteengine.scope.content;

import com.dorvavia.model.Model;
import com.dorvavia.siteengine.model.request.ContentPath;

public class StructureScopeImpl implements StructureScopeWrite
{
    private final ContentPath path;

    private Model statistics;

    private final Model contentModel;

    public StructureScopeImpl(ContentPath path, Model model)
    {
        this.path = path;
        this.contentModel = model;
    }

    public ContentPath getContentPath()
    {
        return path;
    }

    public Model getStatistics()
    {
        return statistics;
    }

    public void setStatistics(Model statistics)
    {
        this.statistics = statistics;
    }

    public Model getContent()
    {
        return contentModel;
    }
}
