/*
 * Keeps a set of ContentIds in step with a named content reference group on a Content, storing
 * each id under a generated numeric name. createInternalContentIdSet loads the existing references
 * into the internal set and builds valueNameMapping from each id to its name. add stores a new id
 * under a name from getNextFreeName, and the iterator's remove uses valueNameMapping to find which
 * name to clear. Writes go to the Content before the set and mapping change, under the lock of
 * this set instance, and CMException is rethrown as CMRuntimeException.
 */
package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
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

@PublicApi
public class ContentIdSet extends ReadOnlyContentIdSet {
    private Content content;
    private String contentReferenceGroupName;
    /**
     * The lowest candidate for the next generated name. getNextFreeName skips past any value
     * already in use as a name.
     */
    private int nextFreeName;
    /**
     * A reverse index from each id to the name it is stored under, needed because the set holds
     * only ids. If the same id is loaded under two names, only the last name is kept.
     */
    private Map<ContentId, String> valueNameMapping;

    /**
     * @param content
     *            the content containing the content reference list
     * @param contentReferenceGroupName
     *            the content reference list name to wrap
     * @throws CMException
     */
    public ContentIdSet(Content content, String contentReferenceGroupName)
            throws CMException {
        // Uses a fresh HashSet as storage.
        this(content, contentReferenceGroupName, new HashSet<ContentId>());
    }

    /**
     * Full constructor.
     * 
     * @param internalSetBase
     *            an internal set to use for storage.
     * @see #createInternalContentIdSet
     */
    public ContentIdSet(Content content, String contentReferenceGroupName,
            Set<ContentId> internalSetBase)
            throws CMException {
        super(content, contentReferenceGroupName, internalSetBase);
        this.content = content;
        this.contentReferenceGroupName = contentReferenceGroupName;
    }

    @Override
    public Iterator<ContentId> iterator() {
        // Wraps the internal iterator so that remove also clears the stored reference.
        return new ModifiableContentReferenceIterator(internalContentIdSet.iterator());
    }

    /**
     * Returns false without writing anything if the id is already present.
     */
    public synchronized boolean add(ContentId o) {
        if (internalContentIdSet.contains(o)) {
            return false;
        }

        if (o == null) {
            throw new NullPointerException("Can not add null to ContentIdSet");
        }

        if (o instanceof ContentId) {
            ContentId newValue = o;
            // The name is used up even if the add later turns out to be a duplicate. Example: with
            // names "0" and "1" taken, a symbolic id that resolves to an existing id uses "2" and
            // then clears it, so the next add gets "3".
            String newName = getNextFreeName();

            try {
                content.setContentReference(contentReferenceGroupName, newName,
                        newValue);

                if (newValue.isSymbolicId()) {
                    newValue = content.getContentReference(contentReferenceGroupName,
                            newName);

                    // Duplicates of a symbolic id can only be detected after it is resolved. In
                    // that case the reference just written is cleared again, so the Content keeps
                    // no extra entry.
                    if (internalContentIdSet.contains(newValue)) {
                        content.setContentReference(contentReferenceGroupName, newName, null);
                        return false;
                    }
                }
            } catch (CMException e) {
                throw new CMRuntimeException(e);
            }

            // Both the mapping and the set are updated only after the Content write has succeeded.
            valueNameMapping.put(newValue, newName);
            internalContentIdSet.add(newValue);
            return true;
        }

        throw new ClassCastException("Expected ContentId, was " + o.getClass().getName());
    }

    @Override
    protected Set<ContentId> createInternalContentIdSet(ContentRead content,
            String contentReferenceGroupName, Set<ContentId> internalSetBase)
            throws CMException {
        Map<ContentId, String> newMap = new HashMap<ContentId, String>();

        String[] contentReferenceNames = content
                .getContentReferenceNames(contentReferenceGroupName);
        if (contentReferenceNames != null) {
            for (int i = 0; i < contentReferenceNames.length; i++) {
                String contentReferenceName = contentReferenceNames[i];
                ContentId contentReferenceValue = content.getContentReference(
                        contentReferenceGroupName, contentReferenceName);

                internalSetBase.add(contentReferenceValue);
                newMap.put(contentReferenceValue, contentReferenceName);
            }

            // Starts at the lowest non-negative integer not yet used as a name, so gaps are filled
            // first. For names "0", "1" and "3" this gives 2.
            nextFreeName = 0;

            while (newMap.containsValue(String.valueOf(nextFreeName))) {
                nextFreeName++;
            }
        }

        // Created even when the group returns no names, which leaves an empty mapping.
        this.valueNameMapping = Collections.synchronizedMap(newMap);

        // make it thread safe
        return Collections.synchronizedSet(internalSetBase);
    }

    /**
     * Scans upward from the counter past names already in use, returns the first free one and
     * moves the counter one beyond it. Example: names "2" and "3" used, counter 2 → returns "4"
     * and leaves the counter at 5.
     */
    protected synchronized String getNextFreeName() {
        while (valueNameMapping.containsValue(String.valueOf(nextFreeName))) {
            nextFreeName++;
        }

        return String.valueOf(nextFreeName++);
    }

    /**
     * An iterator for a {@link ContentIdSet}.
     * 
     */
    private class ModifiableContentReferenceIterator implements Iterator<ContentId> {
        private final Iterator<ContentId> iterator;
        /**
         * The last id returned by next(). It is null before the first call and after each remove.
         */
        private ContentId next;

        public ModifiableContentReferenceIterator(Iterator<ContentId> iterator) {
            this.iterator = iterator;
            this.next = null;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public ContentId next() {
            next = iterator.next();

            return next;
        }

        /**
         * Looks up the name the last returned id is stored under and clears that reference in the
         * Content. It then drops the id from both the mapping and the internal set.
         */
        public void remove() {
            if (next == null) {
                throw new IllegalStateException("Do not know what to remove");
            }

            synchronized (ContentIdSet.this) {
                try {
                    content.setContentReference(contentReferenceGroupName,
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
