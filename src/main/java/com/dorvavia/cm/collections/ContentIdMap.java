/*
 * Keeps a map from reference names to ContentIds in step with a named content reference group on a
 * Content. createInternalContentReferenceMap loads the group's existing names and values into the
 * internal map. put, entry setValue and iterator remove each write to the Content first and only
 * then change the internal map, all under the lock of this map instance. Symbolic ids are read
 * back from the Content after writing, so the map holds the id the Content resolved. A CMException
 * from the Content is rethrown as CMRuntimeException.
 */
package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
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
 * Allows read and write access to a named content reference map.
 * <p>
 * 
 * The {@link com.dorvavia.cm.collections.ContentIdMap} implementation of {@link Map} does not allow <code>null</code>
 * keys or values.
 */
@PublicApi
public class ContentIdMap extends ReadOnlyContentIdMap {
    /**
     * The writable content that put, setValue and iterator remove write to before the internal map
     * is touched.
     */
    private Content content;
    private String contentReferenceGroupName;
    /**
     * createInternalContentReferenceMap raises this to one more than the highest reference name
     * that parses as an int.
     */
    private int nextFreeName = 0;

    /**
     * @param content
     *            Content containing the content reference map
     * @param contentReferenceGroupName
     *            Name of content reference map.
     * @throws CMException
     */
    public ContentIdMap(Content content, String contentReferenceGroupName)
            throws CMException {
        // Uses a fresh HashMap as storage; the full constructor lets a caller supply a different
        // Map implementation.
        this(content, contentReferenceGroupName, new HashMap<String, ContentId>());
    }

    /**
     * Full constructor.
     * 
     * @param internalMapBase
     *            An internal map to use for storage.
     */
    public ContentIdMap(Content content, String contentReferenceGroupName,
            Map<String, ContentId> internalMapBase)
            throws CMException {
        super(content, contentReferenceGroupName, internalMapBase);
        this.content = content;
        this.contentReferenceGroupName = contentReferenceGroupName;
    }

    /**
     * Returns a set of entries whose values can be set and which can be removed
     * while iterating, updating the underlying content references.
     */
    public Set<java.util.Map.Entry<String, ContentId>> entrySet() {
        // Wraps the internal entry set so that setValue on an entry and remove on an iterator also
        // update the Content. AbstractSet builds remove and clear on the iterator, so those write
        // through as well.
        return new ModifiableContentIdEntrySet(internalContentReferenceMap.entrySet());
    }

    /**
     * Returns the value the key held before, or null if it had none. Locking this instance
     * excludes the entry and iterator writers, which lock the same object.
     */
    public synchronized ContentId put(String key, ContentId value) {
        if (key == null || value == null) {
            throw new NullPointerException("Can not add null to ContentIdMap");
        }

        if (!(key instanceof String && value instanceof ContentId)) {
            throw new ClassCastException("Expected String/ContentId, was " +
                    key.getClass().getName() + "/" + value.getClass().getName());
        }

        String newName = key;
        ContentId newValue = value;

        try {
            content.setContentReference(contentReferenceGroupName, newName, newValue);

            // After storing a symbolic id, the map reads it back and keeps the resolved id, so
            // that later lookups and comparisons see the Content's actual value.
            if (newValue.isSymbolicId()) {
                newValue = content.getContentReference(contentReferenceGroupName,
                        newName);
            }
        } catch (CMException e) {
            // Map methods cannot throw checked exceptions, so CMException is wrapped. The internal
            // map is left unchanged, but the Content may already hold the new reference if only
            // the read-back failed.
            throw new CMRuntimeException(e);
        }

        return internalContentReferenceMap.put(newName, newValue);
    }

    @Override
    protected Map<String, ContentId> createInternalContentReferenceMap(
            ContentRead content, String contentReferenceGroupName,
            Map<String, ContentId> internalMapBase)
            throws CMException {
        // Copies every name in the group and its value into the supplied base map. If the names
        // array is null, the base map is returned unfilled.
        String[] contentReferenceNames = content
                .getContentReferenceNames(contentReferenceGroupName);
        if (contentReferenceNames != null) {
            for (int i = 0; i < contentReferenceNames.length; i++) {
                String contentReferenceName = contentReferenceNames[i];
                ContentId contentReferenceValue = content.getContentReference(
                        contentReferenceGroupName, contentReferenceName);

                internalMapBase.put(contentReferenceName, contentReferenceValue);

                try {
                    // Example: the names "0", "3" and "title" leave nextFreeName at 4. "title"
                    // does not parse and is skipped, and negative numbers never raise the counter.
                    int contentReferenceNameAsInt = Integer
                            .parseInt(contentReferenceName);
                    if (contentReferenceNameAsInt >= nextFreeName) {
                        nextFreeName = contentReferenceNameAsInt + 1;
                    }
                } catch (NumberFormatException ignore) {
                    // if the content reference name is not a number we don't need to
                    // consider it for the calculation of the next free content reference
                    // name.
                }
            }
        }

        // make it thread safe
        return Collections.synchronizedMap(internalMapBase);
    }

    /**
     * A modifiable {@link Entry} in {@link ContentIdMap}.
     * 
     */
    private class ModifiableContentIdEntry implements Map.Entry<String, ContentId> {
        /**
         * The internal map's own entry, so calling setValue on it changes the internal map
         * directly.
         */
        private final Map.Entry<String, ContentId> entry;

        public ModifiableContentIdEntry(Entry<String, ContentId> entry) {
            this.entry = entry;
        }

        public String getKey() {
            return entry.getKey();
        }

        public ContentId getValue() {
            return entry.getValue();
        }

        /**
         * Uses the same write-through as put: null is rejected, the Content is written and a
         * symbolic id is resolved. Only then is the wrapped entry updated, and its previous value
         * is returned.
         */
        public ContentId setValue(ContentId value) {
            if (value == null) {
                throw new NullPointerException("Can not add null to ContentIdMap");
            }

            String key = entry.getKey();
            ContentId id = value;

            synchronized (ContentIdMap.this) {
                try {
                    content.setContentReference(contentReferenceGroupName, key, id);

                    if (id.isSymbolicId()) {
                        id = content.getContentReference(contentReferenceGroupName, key);
                    }
                } catch (CMException e) {
                    throw new CMRuntimeException(e);
                }

                return entry.setValue(id);
            }
        }

        /**
         * Equality and hash code are delegated to the wrapped entry, so a wrapper follows that
         * entry's rules.
         */
        public boolean equals(Object o) {
            return entry.equals(o);
        }

        public int hashCode() {
            return entry.hashCode();
        }
    }

    /**
     * A modifiable {@link Set} of entries to a {@link ContentIdMap}
     * 
     */
    private class ModifiableContentIdEntrySet extends AbstractSet<Map.Entry<String, ContentId>> {
        private final Set<Entry<String, ContentId>> set;

        public ModifiableContentIdEntrySet(Set<Entry<String, ContentId>> set) {
            this.set = set;
        }

        @Override
        public int size() {
            return set.size();
        }

        @Override
        public Iterator<Entry<String, ContentId>> iterator() {
            // Each call wraps a new iterator of the internal set.
            return new ModifiableContentIdIterator(set.iterator());
        }
    }

    /**
     * A modifiable {@link java.util.Map.Entry} iterator for a {@link ContentIdMap}.
     * 
     */
    private class ModifiableContentIdIterator implements
            Iterator<Entry<String, ContentId>> {
        private final Iterator<Entry<String, ContentId>> iterator;
        /**
         * The last entry returned by next(). It is null before the first call and after each
         * remove, which is how remove detects a call with no entry to act on.
         */
        private Entry<String, ContentId> next;

        public ModifiableContentIdIterator(Iterator<Entry<String, ContentId>> iterator) {
            this.iterator = iterator;
            this.next = null;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Entry<String, ContentId> next() {
            next = iterator.next();
            // Returns a wrapper rather than the raw entry, so setValue during iteration still
            // writes to the Content.
            return new ModifiableContentIdEntry(next);
        }

        /**
         * Clears the key's reference by setting it to null in the Content, then removes the entry
         * from the internal map. If the Content write fails, the entry stays in the map.
         */
        public void remove() {
            if (next == null) {
                throw new IllegalStateException("Do not know what to remove");
            }

            synchronized (ContentIdMap.this) {
                try {
                    content.setContentReference(contentReferenceGroupName, next
                            .getKey(), null);
                } catch (CMException e) {
                    throw new CMRuntimeException(e);
                }

                // Cleared before the underlying remove, so a second remove without a new next()
                // fails with IllegalStateException.
                next = null;
                iterator.remove();
            }
        }
    }
}
