package com.dorvavia.cm.app;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class represent the layout definition for a container
 * i.e a form or list. It holds all child layouts.
 */
 
@PublicApi
public class ContainerLayoutDefinition extends LayoutDefinition
{
    protected final static String CLASS = ContainerLayoutDefinition.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * A list of either String's or ContainerLayoutDefinition's, because most lists and form
     * need to keep track of the order of the associated layouts.
     */
    private List childEntries;

    /**
     * This is a hashmap containing all the policies that are in
     * this "layout tree"
     */
    private Map usedPolicyEntries;

    public ContainerLayoutDefinition()
    {
        usedPolicyEntries = new HashMap();
        childEntries = new ArrayList();
    }

    /**
     * Returns the live list; changing it directly does not update usedPolicyEntries.
     */
    public List getChildEntries()
    {
        return childEntries;
    }

    /**
     * Replaces the children and rebuilds usedPolicyEntries from them. Each String maps to itself,
     * and each nested definition adds its own entries as they are now. Entries of other types are
     * ignored, and later changes in a nested definition are not reflected here. A null list throws
     * after the field has already been assigned.
     */
    public void setChildEntries(List childEntries)
    {
        this.childEntries = childEntries;
        usedPolicyEntries.clear();
        for (int i = 0; i < childEntries.size(); i++)
        {
            /*
             * If it's a string, then it represents a policy that exists in this
             * layout.
             *
             * If it's a container layout definition, then we must take the
             * policies used by that also. Recursively of course.
             */
            if (childEntries.get(i) instanceof String)
                usedPolicyEntries.put(childEntries.get(i),childEntries.get(i));
            else if (childEntries.get(i) instanceof ContainerLayoutDefinition)
            {
                ContainerLayoutDefinition childDef = (ContainerLayoutDefinition)childEntries.get(i);
                usedPolicyEntries.putAll(childDef.getUsedPolicyEntries());
            }
        }            
    }

    /**
     * The live map, which parent definitions copy from in setChildEntries.
     */
    public Map getUsedPolicyEntries()
    {
        return usedPolicyEntries;
    }

}
