package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.Map;

/**
 * The difference between two contents. This difference only involves
 * data in components, reference diffs are done with
 * {@link ContentReferenceDiff}.
 */
@PublicApi
public class ComponentDiff extends GroupNameDataDiff
{
    private static final long serialVersionUID = 1L;

    /**
     * Create an empty component diff.
     */
    public ComponentDiff()
    {
        super();
    }
    
    /**
     * Create a component diff from another map with import data format.
     * @param groupName   the component group name
     * @param nameValuePairs   data map containing a <em>name</em> to 
     *                         <em>value</em> mapping
     */
    public ComponentDiff(String groupName, Map nameValuePairs)
    {
        super();
        // This calls the String-only addDiffs below, so every map value must be a String.
        addDiffs(groupName, nameValuePairs);
    }

    /**
     * Add a diff that indicates that the component indicated by the 
     * arguments have changed to have the value <code>newValue</code>.
     * @param groupName   the components group name
     * @param name        the components name
     * @param newValue    the new value
     */
    public String addDiff(String groupName, String name, String newValue)
    {
        // The cast succeeds only if the key held a String or nothing before; a non-String value
        // stored through the Object overload makes it throw ClassCastException.
        return (String) super.addDiff(groupName, name, newValue);
    }

    /**
     * Compatible with GroupNameDataDiff
     */
    public Object addDiff(String groupName, String name, Object newValue)
    {
        return super.addDiff(groupName, name, newValue);
    }

    /** Add all components from the diffs given as argument to this diff. 
     * Duplicate values are overwritten by the ones coming from the 
     * given diff. 
     * @param diffs  the diffs to add to this diff
     */
    public void addDiffs(ComponentDiff diffs)
    {
        addDiffsInternal(diffs);
    }

    /**
     * A non-String value throws ClassCastException partway through, and pairs handled before it
     * stay added.
     */
    public synchronized void addDiffs(String groupName, Map nameValuePairs)
    {
        Iterator iterator = nameValuePairs.keySet().iterator();
        while (iterator.hasNext()) {
            String name = (String)iterator.next();
            addDiff(groupName, name, (String)nameValuePairs.get(name));
        }
    }
}
