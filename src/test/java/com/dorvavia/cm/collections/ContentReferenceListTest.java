/*
 * Builds a ContentReferenceList over a two-id list by overriding getInternalList, then adds a null
 * id at index 0 with a limit of two and adding to a full list allowed. The add must throw
 * NullPointerException and leave both stored ids as they were.
 */
package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.ReadOnlyCMServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import static org.mockito.Mockito.mock;

/**
 * The writable content reference list, over its stored ids.
 */
public class ContentReferenceListTest extends TestCase
{
    public void testARefusedElementLeavesAFullListAsItWas() throws Exception
    {
        final List<ContentId> ids = new ArrayList<ContentId>(Arrays.asList(new ContentId(1, 100), new ContentId(1, 101)));
        ContentReferenceList list = new ContentReferenceList(null, mock(ReadOnlyCMServer.class), "list") {
            @Override
            protected List<ContentId> getInternalList()
            {
                return ids;
            }
        };
        try {
            // full at two, adding to a full list allowed
            list.internalAdd(0, null, 2, true);
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(Arrays.asList(new ContentId(1, 100), new ContentId(1, 101)), ids);
    }
}
