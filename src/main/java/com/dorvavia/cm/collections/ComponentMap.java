package com.dorvavia.cm.collections;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Behaves like a standard java.util.Map but where all changes are written
 * through to the specified CM Component Group.
 * 
 * <p>
 * READ-ONLY<br>
 * The equivalent readonly class is {@link ReadOnlyComponentMap}.
 * </p>
 */

@PublicApi
public class ComponentMap extends ReadOnlyComponentMap {

    /** The parent Content, needed if data should be written back */
    private Content content;

    /** Group name of the components containing the map */
    private String componentGroupName;

    /**
     * Next free numeric component name, updated while reading the component
     * group. 0 if ComponentGroup seems empty.
     */
    private int nextFreeName = 0;

    /***********************************************************************************************
     * PUBLIC METHODS
     **********************************************************************************************/

    /**
     * Create a ComponentMap
     * 
     * @param content
     *            The parent Content, needed if data should be written back
     * 
     * @param componentGroupName
     *            The components to use to create collection
     */
    public ComponentMap(Content content, String componentGroupName)
            throws CMException {
        // A HashMap base gives keys and entries no defined iteration order.
        this(content, componentGroupName, new HashMap<String, String>());
    }

    /**
     * Create a ComponentMap based on a new or existing
     * collection
     * 
     * @param content
     *            The parent Content, needed if data should be written back
     * 
     * @param componentGroupName
     *            The components to use to create collection
     * 
     * @param internalMapBase
     *            The Map implementation to use as internal base
     */
    public ComponentMap(Content content, String componentGroupName,
            Map<String, String> internalMapBase) throws CMException {

        // The parent constructor gets the same content and group name. This class keeps its own
        // references to write changes back.
        super(content, componentGroupName, internalMapBase);

        this.content = content;
        this.componentGroupName = componentGroupName;
    }

    /**
     * Wraps the cached entries so that setValue and iterator removal also write to content.
     * AbstractSet's remove, removeAll, retainAll and clear go through iterator().remove, so they
     * write through too.
     */
    public Set<Map.Entry<String, String>> entrySet() {
        return new ModifiableComponentEntrySet(internalComponentMap.entrySet());
    }
    
    /**
     * Writes the component before the cache, so a CMException (rethrown as CMRuntimeException)
     * leaves the map as it was. Returns the previous cached value, or null for a new key. Null
     * keys and values are rejected.
     */
    public synchronized String put(String key, String value) {
        if (key==null || value==null) {
            throw new NullPointerException("Can not add null to ComponentMap");
        }

        if (!(key instanceof String) || !(value instanceof String)){
            throw new ClassCastException("Expected String, was " + key.getClass().getName() + "/" + value.getClass().getName());
        }
        
        String newName = key;
        String newValue = value;
        
        try {
            content.setComponent(componentGroupName, newName, newValue);
        } catch(CMException e) {
            throw new CMRuntimeException(e);
        }
        
        return internalComponentMap.put(newName, newValue);
    }

    /**
     * Return the internal collection used to store the values, filling it from
     * the CM data. The nextFreeName member variable is also updated.
     * 
     * @param content
     *            The content we will extract the data from
     * 
     * @param componentGroupName
     *            The name of the component group (as a String)
     * 
     * @param internalMapBase
     *            The Map used to store data
     * 
     * @return An Map containing the information retrieved from content object
     */
    @SuppressWarnings("unchecked")
    protected Map<String, String> createInternalComponentMap(
            ContentRead content, String componentGroupName,
            Map<String, String> internalMapBase) throws CMException {

        // Every component is loaded, whether or not its name is numeric.
        String[] componentNames = content.getComponentNames(componentGroupName);

        if (componentNames != null) {
            for (int i = 0; i < componentNames.length; i++) {
                String componentName = componentNames[i];
                String componentValue = content.getComponent(
                        componentGroupName, componentName);

                internalMapBase.put(componentName, componentValue);

                try {
                    // Only numeric names move nextFreeName, to one above the largest: names "3",
                    // "10" and "x" give 11. Negative names never raise it.
                    int componentNameAsInt = Integer.parseInt(componentName);

                    if (componentNameAsInt >= this.nextFreeName) {
                        this.nextFreeName = componentNameAsInt + 1;
                    }
                } catch (NumberFormatException ignore) {
                }
            }
        }

        // The returned wrapper is a view over internalMapBase, so a map passed to the constructor
        // sees later changes.
        return Collections.synchronizedMap(internalMapBase);
    }

    private class ModifiableComponentIterator implements Iterator<Map.Entry<String,String>> {
        
        private final Iterator<Map.Entry<String, String>> iterator;
        private Map.Entry<String, String> next;

        public ModifiableComponentIterator(Iterator<Map.Entry<String, String>> iterator) {
            this.iterator = iterator;
            next = null;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Map.Entry<String, String> next() {
            // Keeps the raw entry for remove() and hands out a wrapper whose setValue writes
            // through.
            next = iterator.next();
            return new ModifiableComponentEntry(next);
        }

        public void remove() {
            // remove() is allowed once per next(), because next is cleared after a successful
            // removal.
            if (next == null) {
                throw new IllegalStateException(
                        "Do not know what to remove");
            }
            
            // lock the ComponentMap first
            synchronized (ComponentMap.this) {
                // The component is written before the cached entry is removed. On CMException both
                // stay, and next is kept so remove() can be retried.
                try {
                    content.setComponent(componentGroupName,
                            next.getKey(), null);
                } catch (CMException e) {
                    throw new CMRuntimeException(e);
                }
                next = null;
                iterator.remove();
            }
        }
    }

    private class ModifiableComponentEntry implements Map.Entry<String, String> {
        
        private final Map.Entry<String, String> entry;

        public ModifiableComponentEntry(Map.Entry<String, String> entry) {
            this.entry = entry;
        }

        public String getKey() {
            return entry.getKey();
        }

        public String getValue() {
            return entry.getValue();
        }

        public String setValue(String value) {
            if (value==null) {
                throw new NullPointerException("Can not add null to ComponentMap");
            }

            // Takes the same lock as put() and iterator removal. The cached value changes only
            // after the content write succeeds.
            synchronized (ComponentMap.this) {
                try {
                    content.setComponent(componentGroupName, entry.getKey(), value);
                } catch (CMException e) {
                    throw new CMRuntimeException(e);
                }
                
                return entry.setValue(value);
            }
        }
        
        public boolean equals(Object o) {
            // Compares by key and value as Map.Entry defines, so a wrapper matches a plain entry
            // with the same pair.
            return entry.equals(o);
        }
        
        public int hashCode() {
            return entry.hashCode();
        }
        
    }
    
    private class ModifiableComponentEntrySet extends AbstractSet<Map.Entry<String, String>> {
        
        private final Set<Map.Entry<String, String>> set;

        public ModifiableComponentEntrySet(Set<Map.Entry<String, String>> set) {
            this.set = set;
        }

        public int size() {
            return set.size();
        }
        
        public Iterator<Map.Entry<String, String>> iterator() {
            return new ModifiableComponentIterator(set.iterator());
        }
        
    }

}
