package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * A base class for policies that want to be aware of the content list for the 
 * content that is bound to it.
 * 
 * The input template used for new ReferenceMetaData is read from the policy 
 * parameter <code>referenceMetaDataInputTemplate</code>.
 */
@PublicApi
public class ContentListAwarePolicy extends ContentListModelPolicy
{
    @SuppressWarnings("unused")
    protected final static String CLASS = ContentListAwarePolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    private ContentId refMetaDataITId;

    @Override
    protected void initSelf()
    {
        // Read once at initialisation; getReferenceMetaDataInputTemplateId returns this cached
        // value for every referred id unless a subclass overrides it.
        refMetaDataITId =
            PolicyUtil.getIdParameter("referenceMetaDataInputTemplate", this);
    }
    
    
    @Override
    public ContentList getContentList() throws CMException
    {
        // Assumes the bound content is a Content; any other ContentRead implementation fails here
        // with a ClassCastException.
        Content content = getContent();
        return content.getContentList();
    }

    /** 
     * Determine the input template (ContentId) to use for ReferenceMetaData when inserting the
     * referred content.
     * 
     * @return The ContentId for the ReferenceMetaData input template use when inserting the 
     * referred content.
     */
    public ContentId getReferenceMetaDataInputTemplateId(ContentId referredId)
    {
        // The referredId argument is ignored here, but subclasses can override this to pick a
        // template per referred content. A null result makes insertNewReferenceMetaData fall back
        // to p.DefaultReferenceMetaData.
        return refMetaDataITId;
    }

    /**
     * Inserts new ReferenceMetaData for the ContentReference at the specified 
     * position. The new ReferenceMetaData uses the 
     * <code>p.DefaultReferenceMetaData</code> input template unless overridden by the 
     * {@link #getReferenceMetaDataInputTemplateId(ContentId)} method.
     *  
     * @return A new ContentReference pointing to the same content, but with 
     * new reference metadata.
     */
    public ContentReference insertNewReferenceMetaData(int index)
        throws CMException
    {
        ContentList contentList = getContentList();
        // Metadata is attached only to an entry that already exists; this method never appends to
        // the list.
        if (index >= contentList.size()) {
            throw new OperationFailureException(
                "Can not insert reference metadata at a position " +
                "outside of the current list");
        }
        ContentReference ref = contentList.getEntry(index);
        ContentId referenceMetaDataId = ref.getReferenceMetaDataId();
        // An entry has at most one reference metadata, and an existing one is never replaced.
        if (referenceMetaDataId != null) {
            throw new OperationFailureException(
                "Can not insert reference metadata at a position " +
                "where there already exists a reference meta data");
        }
        int refMetaDataMajor = getCMServer().getMajorByName(
                "ReferenceMetaData");
        ContentId referredContentId = ref.getReferredContentId();
        // This local shadows the field so that an overriding getReferenceMetaDataInputTemplateId
        // is honoured.
        ContentId refMetaDataITId =
            getReferenceMetaDataInputTemplateId(referredContentId);
        if (refMetaDataITId == null) {
            ExternalContentId eid = new ExternalContentId(
                    "p.DefaultReferenceMetaData");
            refMetaDataITId = getCMServer().findContentIdByExternalId(eid);
        }
        ContentRead referredContent = getCMServer().getContent(
                referredContentId);
        Policy refMetaData = getCMServer().createContent(
                refMetaDataMajor, getContent().getContentId(), refMetaDataITId);
        ((ReferenceMetaData) refMetaData).setName(referredContent.getName());
        ((ReferenceMetaData) refMetaData).setReferredContentId(referredContentId);
        // Commit before reading the id and updating the list, so the entry only points at stored
        // metadata.
        getCMServer().commitContent(refMetaData);
        ContentId refMetaDataId = new ContentId(refMetaData.getContentId());
        ContentReference newRef = new ContentReference(referredContentId, refMetaDataId);
        // Replaces the entry in place, so the list size is unchanged.
        contentList.setEntry(index, newRef);
        return newRef;
    }
}
