package com.dorvavia.cm.search.index;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class contain information about Dorvavia objects that are candidates for 
 * indexing. An object is a candidate for indexing when it matches the triggers in some index
 * strategy configuration. 
 */
@PublicApi
public class Candidate implements Serializable
{
    // Id of the candidate object
    private ContentId id;
    
    // Key used as a primary key in the index. Must be unique to support deletions.
    private String indexKey;
    
    // Properties that can be used for implementing an index strategy on the client side.
	private Map propertyMap;
    
    // The trigger that made this candidate qualified for inclusion in the index
    private Object trigger;
    
    // Can be used to mark an object as non-searchable
    private boolean searchable = true;
    
    // For implementations that checks the index before updating 
    private boolean update = false;
    
    /**
     * getTrigger returns null until setTrigger is called.
     */
    public Candidate(ContentId id)
    {
        this.id = id;
    }

    public Candidate(ContentId id, Object trigger)
    {
        this.id = id;
        this.trigger = trigger;
    }


    public ContentId getId()
    {
        return id;
    }
    
    public void setId(ContentId id)
    {
        this.id = id;
    }
    
    public Object getTrigger()
    {
        return trigger;
    }


    public void setTrigger(Object trigger)
    {
        this.trigger = trigger;
    }
    
    /**
     * Returns the index key, defaulting to the content id string when none is set.
     */
	public String getIndexKey()
	{
		// The default is computed on each call and not stored, so a later setId changes it until
		// setIndexKey is called.
		if (indexKey == null)
			return new ContentId(id).getContentIdString();
		
        return indexKey;
    }

    public void setIndexKey(String indexKey)
    {
        this.indexKey = indexKey;
    }
    
    
    /**
     * Returns null both when no property was ever set and when the key is absent.
     */
    public String getProperty(String key)
    {
        if (propertyMap != null)
            return (String) propertyMap.get(key);
        
        return null;
    }
    
    public void setSearchable(boolean searchable)
    {
        this.searchable = searchable;
    }
    
    public boolean isSearchable()
    {
        return searchable;
    }
    
    public void setRequestUpdate(boolean update)
    {
        this.update = update;
    }
    
    public boolean getRequestUpdate()
    {
        return update;
    }

    public void setProperty(String key, String value)
    {
        // The map is created on the first write. The cast in getProperty holds because only this
        // method adds entries.
        if (propertyMap == null)
            propertyMap = new HashMap();
        propertyMap.put(key, value);
    }
    
    public String toString() 
	{
		// Uses getIndexKey, so the default key is shown when none was set.
		if (id != null)
        return "Candidate: id: " + id + " key:" + getIndexKey();
		else
			return "Candidate: key:" + getIndexKey();
	}
}
