/*
 * Mutable Collection that the factories fill in through setters and add methods, then hand out
 * through the Collection interface.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.webservice.atom.AtomLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionImpl
    implements Collection
{
    private String _href;
    private String _title;
    private List/*<String>*/ _acceptedTypes = new ArrayList();
    private List/*<AtomLink>*/ _links = new ArrayList();
    
    @Override
    public String getHref()
    {
        return _href;
    }
    
    public void setHref(String href)
    {
        _href = href;
    }
    
    @Override
    public String getTitle()
    {
        return _title;
    }
    
    public void setTitle(String title)
    {
        _title = title;
    }
    
    @Override
    public java.util.List/*<String>*/ getAcceptedTypes()
    {
        // Returns an unmodifiable view: later addAcceptedType calls show through, but the caller
        // cannot change the list.
        return Collections.unmodifiableList(_acceptedTypes);
    }
    
    public void addAcceptedType(String mimeType)
    {
        _acceptedTypes.add(mimeType);
    }
    
    @Override
    public List/*<AtomLink>*/ getLinks()
    {
        // Unlike getAcceptedTypes, this returns the backing list itself, so callers can modify the
        // links directly.
        return _links;
    }
    
    public void addLink(AtomLink link)
    {
        _links.add(link);
    }
}
