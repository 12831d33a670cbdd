/*
 * Presents a content reference group as a java.util.List of ContentId, ordered by the integer
 * value of each reference name. The constructor reads every numerically named reference into a
 * sorted map. get, set, add and remove turn a list index into a map key by walking the sorted
 * keys, write to the Content first, and update the map only once that write has returned. A new
 * entry gets a name between its neighbours' names; when no unused integer is left there, every
 * entry is renamed in one diff and the search is repeated.
 */
package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReferenceDiff;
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

@PublicApi
public class ContentIdList extends AbstractList<ContentId> {
    /**
     * Caps the gap used when adding at either end and when respacing, so names stay small:
     * appending after a last key of 512 gives (2147483647 - 512) / 2, capped to 256, so the new
     * name is 768.
     */
    protected static final int MAX_LIST_ENTRY_NAME_SPACE = 256;
    private Content content;
    private String contentReferenceGroupName;
    /**
     * Ascending key order is the list order; renameEntries replaces this map with a new instance.
     */
    private SortedMap<Integer, ContentId> internalRepresentation;

    public ContentIdList(Content content, String contentReferenceGroupName)
            throws CMException {
        this.content = content;
        this.contentReferenceGroupName = contentReferenceGroupName;
        this.internalRepresentation = createInternalRepresentation(content,
                contentReferenceGroupName);
    }

    public int size() {
        return internalRepresentation.size();
    }

    public boolean contains(Object elem) {
        return internalRepresentation.containsValue(elem);
    }

    public ContentId get(int index) {
        return internalRepresentation.get(getKey(index));
    }

    /**
     * Reaches keys other than the first and last by stepping through the key set, so cost grows
     * with the index; on a failed walk it calls itself again, which rechecks the index against the
     * current size.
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
     * Keeps the existing name at the index, so the element's position never changes.
     */
    public synchronized ContentId set(int index, ContentId element) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index = " + index
                    + ", size = " + size());
        }

        if (element == null) {
            throw new NullPointerException(
                    "Can not set null in ContentIdList");
        }


        if (element instanceof ContentId) {
            Integer key = getKey(index);
            ContentId id = element;
            try {
                content.setContentReference(contentReferenceGroupName,
                        key.toString(), id);
                // A symbolic id is read back after writing, so the map caches the id the Content
                // returns for that name instead of the symbolic form.
                if (id.isSymbolicId()) {
                    id = content.getContentReference(
                            contentReferenceGroupName, key.toString());
                }
            } catch (CMException e) {
                throw new CMRuntimeException(e);
            }

            return internalRepresentation.put(key, id);
        }
        throw new ClassCastException("Expected ContentId, was "
                + element.getClass().getName());
    }

    /**
     * An index above size is clamped to size by getNewKeyForIndex, which appends the element.
     */
    public synchronized void add(int index, ContentId element) {
        if (element == null) {
            throw new NullPointerException(
                    "Can not set null in ContentIdList");
        }

        if (element instanceof ContentId) {
            Integer key = getNewKeyForIndex(index);
            ContentId id = element;
            try {
                content.setContentReference(contentReferenceGroupName,
                        key.toString(), id);
                if (id.isSymbolicId()) {
                    id = content.getContentReference(
                            contentReferenceGroupName, key.toString());
                }
            } catch (CMException e) {
                throw new CMRuntimeException(e);
            }

            internalRepresentation.put(key, id);
        } else {
            throw new ClassCastException("Expected ContentId, was "
                    + element.getClass().getName());
        }
    }

    public synchronized ContentId remove(int index) {
        // getKey throws IndexOutOfBoundsException before anything is written if the index is out
        // of range.
        Integer key = getKey(index);
        try {
            // Writing null under the name deletes the reference from the Content.
            content.setContentReference(contentReferenceGroupName, key
                    .toString(), null);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        return internalRepresentation.remove(key);
    }

    @Override
    public synchronized void clear() {
        // Entries are removed one at a time in key order; if a write fails, the entries already
        // cleared stay removed from both the Content and the map, and the rest remain.
        Iterator<Integer> iterator = internalRepresentation.keySet().iterator();
        try {
            while(iterator.hasNext()) {
                content.setContentReference(contentReferenceGroupName, iterator.next().toString(), null);
                iterator.remove();
            }
        } catch(CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    /**
     * Fetch key for a provided index. When adding a new list row, that row
     * should get an unused key which makes it both fit into the list in a
     * meaningful fashion and give it a unique key.
     * 
     */
    protected Integer getNewKeyForIndex(int index) {
        int size = internalRepresentation.size();
        if (size == 0) {
            return new Integer(0);
        }

        if (index > size) {
            index = size;
        }

        // A missing neighbour is replaced by the int extreme, held as a long so the subtraction
        // below cannot overflow.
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
        // Prepending before a first key of 0 gives (0 - MIN_VALUE) / 2 = 1073741824, capped to
        // 256, so the name is -256; between 0 and 256 the name is 256 - 128 = 128; between 0 and 1
        // the space is 0, so the name is 1.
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

        Integer returnValue = new Integer((int) newName);

        // A name that is already taken means the neighbours are adjacent, as in the 0 and 1 case;
        // after respacing, the same clamped index is looked up again in the new map.
        if (internalRepresentation.containsKey(returnValue)) {
            // no free key left between the neighbours, spread all keys out again then get key on new status
            renameEntries();
            return getNewKeyForIndex(index);
        }

        return returnValue;
    }

    /**
     * Rename all entries in a ContentIdList so the interval available for each
     * content reference name entry is the same, with each entry separated by at most
     * MAX_LIST_ENTRY_NAME_SPACE from its neighbors.
     */
    protected void renameEntries() {
        // Every old name is cleared and every value rewritten in one diff, sent through a single
        // setContentReferences call.
        ContentReferenceDiff diff = new ContentReferenceDiff();

        // empty content references first to avoid overwrite of entries
        ArrayList<ContentId> temporaryList = new ArrayList<ContentId>();
        for (Map.Entry<Integer, ContentId> entry : internalRepresentation.entrySet()) {
            diff.addDiff(contentReferenceGroupName, entry.getKey().toString(), null);
            temporaryList.add(entry.getValue());
        }

        // calculate space
        int size = internalRepresentation.size();
        // 0xFFFFFFFFl / (size + 2) is at least 256 until the list holds more than about 16.7
        // million entries, so up to that size the spacing is always 256.
        int space = (int) (0xFFFFFFFFl / (size + 2)); // +2 to leave a little space at the border
        if (space > MAX_LIST_ENTRY_NAME_SPACE) {
            space = MAX_LIST_ENTRY_NAME_SPACE;
        }
        int halfSize = size / 2;

        // rename entries
        TreeMap<Integer, ContentId> newMap = new TreeMap<Integer, ContentId>();
        for (int i = 0; i < size; i++) {
            // Entries keep their order and are centred on zero: with three entries, halfSize is 1
            // and the names become -256, 0 and 256.
            Integer name = new Integer(space * (i - halfSize));
            ContentId value = temporaryList.get(i);
            diff.addDiff(contentReferenceGroupName, name.toString(), value);
            newMap.put(name, value);
        }

        // The map is replaced only after the write returns; if it throws, the old map and names
        // stay in use.
        try {
            content.setContentReferences(diff);
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        internalRepresentation = Collections.synchronizedSortedMap(newMap);
    }

    protected SortedMap<Integer, ContentId> createInternalRepresentation(ContentRead content,
            String contentReferenceGroupName) throws CMException {

        TreeMap<Integer, ContentId> newMap = new TreeMap<Integer, ContentId>();
        String[] contentReferenceNames = content.getContentReferenceNames(contentReferenceGroupName);

        if (contentReferenceNames != null) {
            for (int i = 0; i < contentReferenceNames.length; i++) {
                Integer entryKey;
                try {
                    // Names that do not parse as int are left in the Content but never appear in
                    // the list.
                    entryKey = Integer.valueOf(contentReferenceNames[i]);
                } catch (NumberFormatException e) {
                    // not a name created by this list, skip it
                    continue;
                }
                // The value is read under the integer's canonical string, so a name such as "07"
                // is looked up as "7", and two names that parse to the same int leave only the one
                // read last.
                newMap.put(entryKey, content.getContentReference(contentReferenceGroupName, entryKey.toString()));
            }
        }

        // The synchronized wrapper guards single calls only; key walks in getKey run outside its
        // lock, which is why getKey retries when the map changes during a walk.
        return Collections.synchronizedSortedMap(newMap);
    }
}
