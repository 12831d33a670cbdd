package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.impl.InternalContentListUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tools for working with {@link ContentListRead}s.
 */
@PublicApi
public class ContentListUtil {
    protected static final String CLASS = ContentListUtil.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    private static final List<ContentId> EMPTY_CONTENTID_LIST = Collections.emptyList();
    /**
     * Shared empty list built on an immutable empty list, so every caller gets the same instance.
     */
    public static final ContentList EMPTY_CONTENT_LIST = unmodifiableContentList(
            new ContentListSimple(EMPTY_CONTENTID_LIST));

    InternalContentListUtil util;

    /**
     * A helper method that finds the index of a ContentId in a ContentListRead
     * by scanning the list linearly. An entry matches if either its metadata
     * content id or its referred content id equals the searched id.
     *
     * @param searchContentId
     *         a ContentId of the item we searching for in this content list.
     *         A list can contain duplicated entries, but we always return the
     *         first one.
     * @param list the content list
     * @return     the index of the first occurrence in the content list of
     *            the specified element, or -1 if this list does not contain
     *            the corresponding element.
     */
    public static int indexOf(ContentId searchContentId, ContentListRead list)
            throws CMException {
        // Stays -1 when nothing matches, including for an empty list. Null entries are skipped. A
        // null search id throws once a non-null entry is reached.
        int index = -1;
        int numEntries = list.size();

        for (int i=0; i < numEntries; i++) {
            ContentReference ref = list.getEntry(i);
            if (ref != null) {
                ContentId referredContent = ref.getReferredContentId();
                ContentId refMetadata = ref.getReferenceMetaDataId();
                // the metadata id is compared before the referred content id
                if (searchContentId.equals(refMetadata) ||
                        searchContentId.equals(referredContent)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Returns an iterator over this content list.
     *
     * @param contentList
     */
    public static Iterator<ContentReference> iterator(ContentListRead contentList) {
        return new ContentListReadIterator(contentList);
    }

    /**
     * Returns an iterable over this content list.
     *
     * @param contentList
     */
    public static Iterable<ContentReference> iterable(final ContentListRead contentList) {
        return new Iterable<ContentReference>() {
            @Override
            public Iterator<ContentReference> iterator() {
                return ContentListUtil.iterator(contentList);
            }
        };
    }

    /**
     * Returns a list representation of this content list.
     *
     * @param contentList
     */
    public static List<ContentReference> list(ContentListRead contentList) {
        List<ContentReference> result = new ArrayList<ContentReference>();

        for (Iterator<ContentReference> it = iterator(contentList) ; it.hasNext() ; ) {
            result.add(it.next());
        }

        return result;
    }

    public static ContentList unmodifiableContentList(ContentListRead contentList) {
        return new UnmodifiableContentList(contentList);
    }

    public static void setContentListFromCollection(ContentList contentList,
            Collection<ContentId> collection) {
        try {
            // Removes from the last index down so lower indices stay valid as the list shrinks.
            // Size 3 removes 2, then 1, then 0.
            for (int size = contentList.size(), i = size - 1; i >= 0; i--) {
                contentList.remove(i);
            }

            int i = 0;

            for (Iterator<ContentId> it = collection.iterator(); it.hasNext();) {
                ContentId id = it.next();

                // Adds entries in the collection's iteration order, with no metadata id. A
                // CMException is only logged, so the list may end up cleared and partly filled.
                contentList.add(i, new ContentReference(id, null));

                i++;
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to set content list from collection", e);
        }
    }

    /**
     * Removes all items in a content list.
     */
    public static void clear(ContentList contentList) throws CMException {
        // Passes every index from 0 to size-1 in a single call. An empty list passes an empty
        // array.
        int size = contentList.size();
        int[] indices = new int[size];
        for (int i = 0; i < size; i++) {
            indices[i] = i;
        }

        contentList.remove(indices);
    }
}
