package com.dorvavia.cm.collections;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Set of strings stored one per component in a group, each under a numeric name. The name of each
 * value is tracked so that removal can find its component.
 */
@PublicApi
public class ComponentSet extends ReadOnlyComponentSet {

    /** The parent Content, needed if data should be written back */
    private Content content;

    /** Group name of the components containing the set */
    private String componentGroupName;

    /**
     * The next name offered to next added component. 0 if ComponentGroup seems
     * empty.
     */
    private int nextFreeName;

    /**
     * Maps each value to the component name it is stored under. Iterator removal needs this, since
     * the set holds values only.
     */
    private Map<String, String> valueNameMapping;

    /***********************************************************************************************
     * PUBLIC METHODS
     **********************************************************************************************/

    /**
     * Create a ComponentSet
     * 
     * @param content
     *            The parent Content, needed if data should be written back
     * 
     * @param componentGroupName
     *            The components to use to create collection
     */
    public ComponentSet(Content content, String componentGroupName)
            throws CMException {
        this(content, componentGroupName, new HashSet<String>());
    }

    /**
     * Create a ComponentSet based on a new or existing
     * collection
     * 
     * @param content
     *            The parent Content, needed if data should be written back
     * 
     * @param componentGroupName
     *            The components to use to create collection
     * 
     * @param internalSetBase
     *            The Set implementation to use as internal base
     */
    public ComponentSet(Content content, String componentGroupName,
            Set<String> internalSetBase) throws CMException {
        super(content, componentGroupName, internalSetBase);
        this.content = content;
        this.componentGroupName = componentGroupName;
    }

    /** Iterator whose remove() also removes the component from the content. */
    public Iterator<String> iterator() {
        return new ModifiableComponentIterator(
                internalComponentSet.iterator());
    }

    /**
     * add (putting object into collection)
     * 
     * Writes the value under the next free numeric component name and returns
     * true. If the specified value is already in the set, nothing is written
     * and false is returned.
     */
    public synchronized boolean add(String o) {
        // A value already present is not written again and keeps its existing component name.
        if (internalComponentSet.contains(o)) {
            return false;
        }
        if (o == null) {
            throw new NullPointerException(
                    "Can not add null to ComponentSet");
        }
        if (!(o instanceof String)) {
            throw new ClassCastException("Expected String, was "
                    + o.getClass().getName());
        }

        String newValue = o;
        // Content is written before either cache is updated. On CMException neither the set nor
        // valueNameMapping changes, although nextFreeName has already advanced.
        String newName = getNextFreeName();
        try {
            content.setComponent(componentGroupName, newName, newValue);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        // no maximum of valueNameMapping handling needed, since same number of
        // rows as content component
        valueNameMapping.put(newValue, newName);
        internalComponentSet.add(newValue);
        return true;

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
     * @param internalSetBase
     *            The Set used to store data, with support for adding and
     *            removing
     * 
     * @return An Set containing the information retrieved from content object
     */
    @SuppressWarnings("unchecked")
    protected Set<String> createInternalComponentSet(ContentRead content,
            String componentGroupName, Set<String> internalSetBase)
            throws CMException {

        Map<String, String> newMap = new HashMap<String, String>();

        String[] componentNames = content.getComponentNames(componentGroupName);

        if (componentNames != null) {
            for (int i = 0; i < componentNames.length; i++) {
                String componentName = componentNames[i];
                String componentValue = content.getComponent(
                        componentGroupName, componentName);
                // A value seen twice becomes one set entry, and newMap keeps the name read last
                // for it.
                internalSetBase.add(componentValue);
                newMap.put(componentValue, componentName);
            }


            // Set next name
            nextFreeName = 0;
            // Finds the lowest unused numeric name from 0: names "0", "1", "3" give 2. Non-numeric
            // names never block a number.
            while (newMap.containsValue(String.valueOf(nextFreeName))) {
                nextFreeName++;
            }

        }

        valueNameMapping = Collections.synchronizedMap(newMap);
        return Collections.synchronizedSet(internalSetBase);
    }

    /**
     * Returns the lowest numeric component name from nextFreeName upwards
     * that is not used yet, and moves nextFreeName past it.
     */
    protected synchronized String getNextFreeName() {
        // containsValue scans the whole mapping. With names "0", "1", "3" and nextFreeName 2,
        // successive calls return "2" then "4".
        while (valueNameMapping.containsValue(String.valueOf(nextFreeName))) {
            nextFreeName++;
        }
        return String.valueOf(nextFreeName++);
    }

    private class ModifiableComponentIterator implements Iterator<String> {

        private final Iterator<String> iterator;

        private String next;

        public ModifiableComponentIterator(Iterator<String> iterator) {
            this.iterator = iterator;
            next = null;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public String next() {
            next = iterator.next();
            return next;
        }

        public void remove() {
            // remove() is allowed once per next(). next is cleared only after the write succeeds,
            // so a failed remove() can be retried.
            if (next == null) {
                throw new IllegalStateException(
                        "Do not know what to remove");
            }

            // lock the ComponentSet first
            synchronized (ComponentSet.this) {
                try {
                    // The component name comes from valueNameMapping. The mapping and set entry
                    // are removed only after content accepted the write.
                    content.setComponent(componentGroupName,
                            valueNameMapping.get(next), null);
                } catch (CMException e) {
                    throw new CMRuntimeException(e);
                }
                valueNameMapping.remove(next);
                next = null;
                iterator.remove();
            }
        }
    }
}
