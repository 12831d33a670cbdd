package com.dorvavia.cm.collections;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A List which contains a component group with list semantics, ordered by the
 * numeric value of the component names. Components whose names are not
 * numbers are left out.
 */
@PublicApi
public class ReadOnlyComponentList extends AbstractList<String>
{
    /**
     * This holds an unmodifiable view of the base list, filled once in the constructor.
     */
    List<String> internalComponentList;
    
    public ReadOnlyComponentList(ContentRead content, String componentGroupName)
        throws CMException
    {
        this(content, componentGroupName, new ArrayList<String>());
    }
    
    /**
     * You can choose your own implementation of {@link #internalComponentList} here.
     * Note that this list must be empty.  
     */
    public ReadOnlyComponentList(ContentRead content, String componentGroupName,
                                  List<String> internalListBase)
        throws CMException
    {
        if (internalListBase == null) {
            throw new NullPointerException("internalListBase was null");
        }
        
        // The base must be empty because the entries are appended to it, not written over it.
        if (internalListBase.size() != 0) {
            throw new IllegalArgumentException("internalListBase already contains data");
        }

        // createInternalComponentList runs from the constructor, so an override sees its
        // subclass's fields not yet initialized.
        this.internalComponentList =
            createInternalComponentList(content, componentGroupName, internalListBase);
    }
    
    /**
     * Returns <value> Integer.MAX_VALUE </value> if the list contains more than that 
     * many elements. 
     */
    @Override
    public int size()
    {
        return internalComponentList.size();
    }

    @Override
    public boolean contains(Object elem)
    {
        return indexOf(elem) >= 0;
    }

    @Override
    public int indexOf(Object elem)
    {
        return internalComponentList.indexOf(elem);
    }

    @Override
    public int lastIndexOf(Object elem)
    {
        return internalComponentList.lastIndexOf(elem);
    }
    
    @Override
    public String get(int index)
    {
        return internalComponentList.get(index);
    }
    
    /**
     * Subclass can override this method to replace the internal list with one of
     * its own.
     */
    protected List<String> createInternalComponentList(ContentRead content,
                                                        String componentGroupName,
                                                        List<String> internalListBase)
        throws CMException
    {
        // A null name array gives an empty list.
        String[] componentNames = content.getComponentNames(componentGroupName);
        
        if (componentNames != null)
        {
            ArrayList<Integer> sortedListEntryNames = new ArrayList<Integer>();
            
            for (int i = 0; i < componentNames.length; ++i)
            {
                try {
                    // Names are parsed as integers, so the order is numeric: names "10", "2" and
                    // "1" give 1, 2, 10.
                    sortedListEntryNames.add(new Integer(componentNames[i]));
                }
                catch (NumberFormatException e) 
                {
                    // names that are not numbers are skipped
                    continue;
                }
            }
            
            Collections.sort(sortedListEntryNames);
            
            for (int i = 0; i < sortedListEntryNames.size(); ++i)
            {
                // The name looked up is the parsed number, so "01" is read as component "1". Two
                // names such as "1" and "01" add component "1" twice.
                String name = String.valueOf(sortedListEntryNames.get(i));
                                
                internalListBase.add(
                        content.getComponent(componentGroupName, name));
            }            
        }
        
        // The result is a view, so later changes to internalListBase by whoever passed it in show
        // through.
        return Collections.unmodifiableList(internalListBase);
    }
}
