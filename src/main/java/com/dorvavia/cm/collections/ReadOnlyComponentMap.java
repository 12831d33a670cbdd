package com.dorvavia.cm.collections;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map which contains a component group with map semantics with names from the
 * component names. For example the component group
 * <code><pre>
 * &lt;component name="test" group="first"&gt;value1&lt;/component&gt;
 * &lt;component name="test2" group="first"&gt;value2&lt;/component&gt;
 * </pre></code>
 * with group name the value "first" will yield a map with "test" as a key and
 * "value1" as a value and "test2" as a key and "value2" as a value.
 */
@PublicApi
public class ReadOnlyComponentMap extends AbstractMap<String, String>
{
    /**
     * This holds an unmodifiable view of the base map, filled once in the constructor.
     */
    Map<String, String> internalComponentMap;

    public ReadOnlyComponentMap(ContentRead content, String componentGroupName)
        throws CMException
    {
        this(content, componentGroupName, new HashMap<String,String>());
    }
    
    /**
     * You can choose your own implementation of {@link #internalComponentMap} here.
     * Note that this map must be empty.
     */
    public ReadOnlyComponentMap(ContentRead content, String componentGroupName,
                                Map<String, String> internalMapBase)
        throws CMException
    {
        if (internalMapBase == null) {
            throw new NullPointerException("internalMapBase was null");
        }
        
        // The base must be empty so that only this group's components end up in it.
        if (internalMapBase.size() != 0) {
            throw new IllegalArgumentException("internalMapBase already contains data");
        }

        this.internalComponentMap =
            createInternalComponentMap(content, componentGroupName, internalMapBase);
    }


    /**
     * @return <value> Integer.MAX_VALUE </value> if the map contains more than
     *         that many elements.
     */
    @Override
    public int size()
    {
        return internalComponentMap.size();
    }

    @Override
    public String get(Object key)
    {
        return internalComponentMap.get(key);
    }
    
    @Override
    public boolean containsKey(Object o)
    {
        return internalComponentMap.containsKey(o);
    }

    @Override
    public boolean containsValue(Object o)
    {
        return internalComponentMap.containsValue(o);
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet()
    {
        // The entry set comes from the unmodifiable map, so removing through it or calling
        // setValue on an entry throws UnsupportedOperationException.
        return internalComponentMap.entrySet();
    }

    /**
     * Subclass can override this method to replace the internal map with one of
     * its own.
     */
    protected Map<String, String> createInternalComponentMap(ContentRead content,
                                                              String componentGroupName,
                                                              Map<String, String> internalMapBase)
        throws CMException
    {        
        // A null name array gives an empty map.
        String[] componentNames = content.getComponentNames(componentGroupName);

        if (componentNames != null)
        {
            for (int i = 0; i < componentNames.length; ++i)
            {
                // Every component name becomes a key as it stands. Unlike ReadOnlyComponentList,
                // nothing is parsed or skipped.
                internalMapBase.put(componentNames[i],
                        content.getComponent(componentGroupName,
                                componentNames[i]));
            }
        }

        // The result is a view, so later changes to internalMapBase by whoever passed it in show
        // through.
        return Collections.unmodifiableMap(internalMapBase);
    }
}
