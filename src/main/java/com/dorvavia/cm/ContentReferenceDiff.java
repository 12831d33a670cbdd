/*
 * Records content reference changes keyed by group and name, storing ContentId values in the
 * inherited GroupNameDataDiff map. The typed addDiff and addDiffs overloads delegate to the
 * generic ones and cast. A map value that is not a ContentId makes addDiffs(String, Map) throw
 * ClassCastException, possibly after earlier entries were already added.
 */
package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.Map;

/**
 *
 * A class that represents the difference between two versions of the
 * content reference.
 */
@PublicApi
public class ContentReferenceDiff extends GroupNameDataDiff
{
    private static final long serialVersionUID = 1L;

    public ContentReferenceDiff()
    {
        super();
    }
    
    public ContentReferenceDiff(String groupName, Map nameValuePairs)
    {
        super();
        addDiffs(groupName, nameValuePairs);
    }

    public ContentId addDiff(String groupName, String name, ContentId newValue)
    {
        return (ContentId) super.addDiff(groupName, name, newValue);
    }

    public Object addDiff(String groupName, String name, Object newValue)
    {
        return super.addDiff(groupName, name, newValue);
    }

    public void addDiffs(ContentReferenceDiff diffs)
    {
        addDiffsInternal(diffs);
    }

    /**
     * Holds this diff's lock for the whole loop and calls the typed addDiff once per key; a
     * non-String key also fails with ClassCastException.
     */
    public synchronized void addDiffs(String groupName, Map nameValuePairs)
    {
        Iterator iterator = nameValuePairs.keySet().iterator();
        while (iterator.hasNext()) {
            String name = (String)iterator.next();
            addDiff(groupName, name, (ContentId)nameValuePairs.get(name));
        }
    }
}
