/*
 * Workspace whose title is fixed at construction and whose collections are appended through
 * addCollection in the order they arrive.
 */
package com.dorvavia.cm.webservice.atompublishing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkspaceImpl
    implements Workspace
{
    private String _title;
    private List/*<Collection>*/ _collections = new ArrayList/*<Collection>*/();
    
    public WorkspaceImpl(String title)
    {
        _title = title;
    }
    
    @Override
    public List/*<Collection>*/ getCollections()
    {
        // Returns an unmodifiable live view: callers see later additions but cannot alter the
        // list.
        return Collections.unmodifiableList(_collections);
    }

    @Override
    public String getTitle()
    {
        return _title;
    }

    public void addCollection(Collection collection)
    {
        _collections.add(collection);
    }
}
