/*
 * Contract for a list of content ids that grows at the front through addFirst, reports how many
 * items were added, and is read back in slices by offset and count.
 */
package com.dorvavia.community.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ConcurrentModificationException;

@PublicApi
public interface SliceableList {

    void addFirst(ContentId item) throws CMException, ConcurrentModificationException, ServiceNotAvailableException;

    int getNumberOfItemsAddedToList() throws CMException;

    ContentIdListSlice getSlice(int offset, int numberOfItems) throws CMException;

}
