package com.dorvavia.cm.collections;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.impl.ContentReferenceRefreshing;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A ReadOnlyContentReferenceList is an unmodifiable list implementing
 * List<ContentReference> that corresponds to the contentReferenceGroup
 * concept available in Dorvavia.
 * <p>
 * The entries are read once when the list is created; entries whose major is
 * ReferenceMetaData are resolved to references pointing at the referred
 * content.
 */
@PublicApi
public class ReadOnlyContentReferenceList extends AbstractList<ContentReference> {
	public final static int NO_MAX_SIZE = -1;

	protected final ContentRead contentRead;
	protected String contentReferenceGroupName;

    protected final int referenceMetaDataMajor;

    protected java.util.List<ContentReference> internalObject;

    /**
     * Create a new read only content reference list with the specified content,
     * server, and contentreference group name.
     *
     * @param content
     * 		- the content containing the CG.
     * @param cmServer
     *      - the CM Server used to look up reference meta data.
     * @param contentReferenceGroupName
     *      - the name of the contentreference group
     *        containing the referrel data creating the list.
     * @exception CMException if the list entries could not be read.
     */
    public ReadOnlyContentReferenceList(ContentRead content, ReadOnlyCMServer cmServer, String contentReferenceGroupName)
    throws CMException {
        this.contentReferenceGroupName = contentReferenceGroupName;
        this.contentRead = content;

        // The major is looked up before createInternalObject runs, because createContentReference
        // compares every entry against this field. If the lookup ran after the list is built, the
        // final field would still hold its default 0 during resolution.
        referenceMetaDataMajor = cmServer.getMajorByName("ReferenceMetaData");

        internalObject = createInternalObject(content, cmServer, contentReferenceGroupName);
    }

    @Override
	public int size() {
        return internalObject.size();
    }

    @Override
	public boolean contains(Object object) {
        return internalObject.contains(object);
    }

    @Override
	public ContentReference get(int index) {
        return internalObject.get(index);
    }

    public String getContentReferenceGroupName() {
        return contentReferenceGroupName;
    }

	/**
	 * Checks to see if an element can be added even if the list is full.
	 *
	 * @return !("false".equalsIgnoreCase(contentRead.getComponent(cgName,
	 *         "contentListAllowAddToFull")));
	 */
	public boolean allowAddToFullList()
	{
		try {
			String allowStr =
					contentRead.getComponent(contentReferenceGroupName,
							"contentListAllowAddToFull");
			// Only the value "false", in any case, disables adding to a full list. A missing
			// component (null) or any other value allows it.
			return !("false".equalsIgnoreCase(allowStr));
		} catch (CMException e) {
			throw new CMRuntimeException(e);
		}
	}

	/**
	 * Returns the maximum size of the list as stored in the
	 * "contentListMaxSize" component of the content reference group.
	 *
	 * @return The maximum size of the list or {@link #NO_MAX_SIZE} if no
	 *         maximum size is set.
	 */
	public int getMaxSize()
	{
		try
		{
			String maxSizeStr =
					contentRead.getComponent(contentReferenceGroupName,
							"contentListMaxSize");

			// A missing component yields NO_MAX_SIZE. A value that is not a number makes
			// Integer.parseInt throw NumberFormatException, which is not wrapped.
			return (maxSizeStr != null ? Integer.parseInt(maxSizeStr)
					: NO_MAX_SIZE);
		}
		catch (CMException e)
		{
			throw new CMRuntimeException(e);
		}
	}

	protected java.util.List<ContentReference> createInternalObject(ContentRead content, ReadOnlyCMServer cmServer, String contentReferenceGroupName)
    throws CMException {
        ArrayList<ContentReference> tmpList = new ArrayList<ContentReference>();

        List<ContentId> contentIdList = new ReadOnlyContentIdList(content, contentReferenceGroupName);

        for(ContentId listRefId : contentIdList) {
            tmpList.add(createContentReference(listRefId, cmServer));
        }

        // Entries are read once, here. Later changes to the content reference group do not show up
        // in this list.
        return Collections.unmodifiableList(tmpList);
    }

    protected ContentReference createContentReference(ContentId contentId, ReadOnlyCMServer cmServer)
    throws CMException {
        ContentReference retVal = null;

        // Only entries of the ReferenceMetaData major are resolved. Every other entry falls
        // through to the plain reference below.
        if(contentId.getMajor() == referenceMetaDataMajor) {
            try {
                ContentRead content = cmServer.getContent(contentId);

                ContentId referredContentId = null;

                // If the fetched content is not a ReferenceMetaData, the referred id stays null.
                // The reference is then built with a null referred id and the entry id as meta
                // data.
                if(content instanceof ReferenceMetaData) {
                    ReferenceMetaData refMetaData = (ReferenceMetaData) content;
                    referredContentId = refMetaData.getReferredContentId();
                }

                retVal= new ContentReference(referredContentId, contentId);
            }
            catch (ContentOperationFailedException e) {
                // When fetching the meta data content fails, a ContentReferenceRefreshing is used
                // for this entry instead of failing the whole list.
                retVal= new ContentReferenceRefreshing(contentId, cmServer);
            }
        }

        if(retVal == null) {
            // Entries of other majors become references to the entry id itself, with no meta data.
            retVal = new ContentReference(contentId, null);
        }

        return retVal;
    }

}
