package com.dorvavia.cm.collections;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Facilitates handling components inside a group which have integer names
 * like "0", "256", "512" but still have to be handled as a List with
 * "first", "second" and so on components, ordered by those names.
 * 
 * <p>When placing components inside the list, a new name is chosen between the
 * names of its neighbours. When no free name is left there
 * <code>renameEntries()</code> will be called.</p>
 */
@PublicApi
public class ComponentList extends AbstractList<String> {
    /**
     * Upper bound on the gap between an end entry or a renamed entry and its neighbour. For
     * example, appending after name 0 gives 256, not half of the remaining int range.
     */
    protected static final int MAX_LIST_ENTRY_NAME_SPACE = 256;
    private Content content;
    private String componentGroupName;
    /**
     * Component names parsed as int, mapped to the component values. Key order is list order.
     */
    private SortedMap<Integer, String> internalRepresentation;

    /**
     * @param content component containing the component group
     * @param componentGroupName group name of components to use for creating ComponentList
     * @throws CMException if values could not be fetched from content
     */
    public ComponentList(Content content, String componentGroupName)
            throws CMException {
        this.content = content;
        this.componentGroupName = componentGroupName;
        this.internalRepresentation = createInternalRepresentation(content,
                componentGroupName);
    }

    public int size() {
        return internalRepresentation.size();
    }

    public boolean contains(Object elem) {
        // Compares values only, with a linear scan over the map.
        return internalRepresentation.containsValue(elem);
    }

    public String get(int index) {
        return internalRepresentation.get(getKey(index));
    }

    /**
     * Returns the component name at list position index by walking the keys in ascending order.
     * Cost grows with index, except for the first and last positions. An index outside 0..size-1
     * throws IndexOutOfBoundsException.
     */
    protected Integer getKey(int index) {
        int size = size();

        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index = " + index
                    + ", size = " + size);
        }

        // early test for first and last element
        if (index == 0) {
            return internalRepresentation.firstKey();
        }
        if (index == size - 1) {
            return internalRepresentation.lastKey();
        }

        Iterator<Integer> iterator = internalRepresentation.keySet().iterator();
        try {
            for (int i = 0; i < index; i++) {
                iterator.next();
            }
            return iterator.next();
        }
        catch (NoSuchElementException nsee) {
            // the map shrank while iterating, try again
            return getKey(index);
        } catch (ConcurrentModificationException cme) {
            // the map was modified in another thread, try again
            return getKey(index);
        }
    }

    /**
     * Keeps the existing name at index and replaces its value. Content is written before the
     * cached map, so a CMException (rethrown as CMRuntimeException) leaves the map unchanged.
     * Returns the previous value.
     */
    public synchronized String set(int index, String element) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index = " + index
                    + ", size = " + size());
        }

        if (element == null) {
            throw new NullPointerException(
                    "Can not set null in ComponentList");
        }

        Integer key = getKey(index);

        try {
            content.setComponent(componentGroupName, key.toString(), element);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        return internalRepresentation.put(key, element);
    }

    /**
     * Inserts before the element now at index. An index above size appends, and a negative index
     * throws IndexOutOfBoundsException from getKey. Choosing the name may run renameEntries, which
     * rewrites every name in content before this value is written.
     */
    public synchronized void add(int index, String element) {
        if (element == null) {
            throw new NullPointerException(
                    "Can not set null in ComponentList");
        }

        if (!(element instanceof String)) {
            throw new ClassCastException("Expected String, was "
                    + element.getClass().getName());
        }

        Integer key = getNewKeyForIndex(index);

        try {
            content.setComponent(componentGroupName, key.toString(), element);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        internalRepresentation.put(key, element);
    }

    /**
     * Writes null under the element's name, then drops it from the cache. Other entries keep their
     * names, so later positions shift down by one.
     */
    public synchronized String remove(int index) {
        Integer key = getKey(index);
        try {
            content.setComponent(componentGroupName, key.toString(), null);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
        return internalRepresentation.remove(key);
    }

    /**
     * Fetch key for a provided index. When adding a new list row, that row
     * should get an unused key which makes it both fit into the list in a
     * meaningful fashion and give it a unique key.
     * 
     */
    protected Integer getNewKeyForIndex(int index) {
        int size = internalRepresentation.size();
        // An empty list gets name 0 whatever index is passed.
        if (size == 0) {
            return new Integer(0);
        }

        if (index > size) {
            index = size;
        }

        // Integer.MIN_VALUE and Integer.MAX_VALUE mark a missing neighbour at the start or end.
        // Longs keep nameAfter - nameBefore from overflowing; the widest case is 4294967295.
        long nameBefore = Integer.MIN_VALUE;
        if (index > 0) {
            nameBefore = getKey(index - 1).longValue();
        }
        long nameAfter = Integer.MAX_VALUE;
        if (index < size) {
            nameAfter = getKey(index).longValue();
        }

        // how much space do we have for a new key? integer division a / b strips the rest of a
        int space = (int) ((nameAfter - nameBefore) / 2);

        // distribute key depending on index
        long newName;
        // Examples: prepending before name 0 gives space 1073741824, capped to 256, so the name is
        // -256. Inserting between 0 and 256 gives space 128 and name 128. Between 0 and 1 the
        // space is 0, so name 1 collides and renaming follows.
        if (nameBefore == Integer.MIN_VALUE
                && nameAfter != Integer.MAX_VALUE) {
            // at start of array:
            if (space > MAX_LIST_ENTRY_NAME_SPACE) {
                space = MAX_LIST_ENTRY_NAME_SPACE;
            }
            newName = nameAfter - space;
        } else if (nameBefore != Integer.MIN_VALUE
                && nameAfter == Integer.MAX_VALUE) {
            // at end of array:
            if (space > MAX_LIST_ENTRY_NAME_SPACE) {
                space = MAX_LIST_ENTRY_NAME_SPACE;
            }
            newName = nameBefore + space;
        } else {
            // no absolute high or low value used:
            newName = nameAfter - space;
        }

        // Always within int range, because the result lies between the neighbours or the int
        // bounds.
        Integer returnValue = new Integer((int) newName);

        if (internalRepresentation.containsKey(returnValue)) {
            // no free key left between the neighbours, spread all keys out again then get key on new status
            renameEntries();
            // The retry reads the renamed keys, where any gap of 2 or more yields a name strictly
            // between the neighbours.
            return getNewKeyForIndex(index);
        }

        return returnValue;
    }

    /**
     * Rename all entries in a ComponentList so the interval available for each
     * component name entry is the same, with each component separated by at most
     * MAX_LIST_ENTRY_NAME_SPACE from its neighbors.
     */
    protected void renameEntries() {
        // Removals and new names go into one diff, applied by a single setComponents call.
        ComponentDiff diff = new ComponentDiff();

        // empty content component first to avoid overwrite of components
        ArrayList<String> temporaryList = new ArrayList<String>();
        // Entries are visited in ascending key order, so temporaryList keeps the list order.
        for (Map.Entry<Integer, String> entry : internalRepresentation.entrySet()) {
            diff.addDiff(componentGroupName, entry.getKey().toString(), null);
            temporaryList.add(entry.getValue());
        }

        // calculate space
        int size = internalRepresentation.size();
        // Example: 3 entries give 4294967295 / 5 = 858993459, capped to 256. Only lists of more
        // than about 16.7 million entries get a smaller spacing.
        int space = (int) (0xFFFFFFFFl / (size + 2)); // +2 to leave a little space at the border
        if (space > MAX_LIST_ENTRY_NAME_SPACE) {
            space = MAX_LIST_ENTRY_NAME_SPACE;
        }
        int halfSize = size / 2;

        // rename entries
        TreeMap<Integer, String> newMap = new TreeMap<Integer, String>();
        for (int i = 0; i < size; i++) {
            // Names are centred on 0: with space 256, 3 entries become -256, 0, 256 and 4 entries
            // become -512, -256, 0, 256.
            Integer name = new Integer(space * (i - halfSize));
            String value = temporaryList.get(i);
            diff.addDiff(componentGroupName, name.toString(), value);
            newMap.put(name, value);
        }

        try {
            content.setComponents(diff);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        // The cache is swapped only after content accepted the diff. On CMException it keeps the
        // old names.
        internalRepresentation = Collections.synchronizedSortedMap(newMap);
    }

    protected SortedMap<Integer, String> createInternalRepresentation(
            ContentRead content, String componentGroupName)
            throws CMException {

        TreeMap<Integer, String> newMap = new TreeMap<Integer, String>();
        String[] componentNames = content.getComponentNames(componentGroupName);

        // A null name array yields an empty list.
        if (componentNames != null) {
            for (int i = 0; i < componentNames.length; i++) {
                Integer entryKey;
                try {
                    // Names that parse as int, negative ones included, become keys. Other
                    // components stay in the group but are not part of this list.
                    entryKey = Integer.valueOf(componentNames[i]);
                } catch (NumberFormatException nfe) {
                    // not a name created by this list, skip it
                    continue;
                }
                newMap.put(entryKey, content.getComponent(componentGroupName, entryKey.toString()));
            }
        }

        return Collections.synchronizedSortedMap(newMap);
    }
}
