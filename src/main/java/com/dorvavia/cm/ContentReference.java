package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

/**
 * Class that describes/holds a reference from one content to another.
 * It is possible to store no, one, or several references like this
 * to different contents in a content. One ContentReference only contain
 * one reference but then there several of them in the content.
 */
@PublicApi
public class ContentReference implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Reference to other content meta data */
    private ContentId referenceMetaDataId;

    /** Reference the content that is referred to with this ContentReference */
    private ContentId referredContentId;

    /**
     * Constructor. Creates a ContentReference without any references pointed out.
     */
    public ContentReference()
    {
    }

    /**
     * Constructor.
     */
    public ContentReference(ContentId referredContentId, ContentId referenceMetaDataId)
    {
        setReferredContentId(referredContentId);
        setReferenceMetaDataId(referenceMetaDataId);
    }

    /**
     * Constructor.
     */
    public ContentReference(ContentId referredContentId)
    {
        // No meta data id is set, so hasReferenceMetaData() is false.
        this(referredContentId, null);
    }

    /**
     * Both setters accept null, which the has methods, equals and hashCode treat as absent. The
     * object is mutable, so changing an id while it is a hash key leaves it stored under its old
     * hash.
     */
    public void setReferenceMetaDataId(ContentId referenceMetaDataId)
    {
        this.referenceMetaDataId = referenceMetaDataId;
    }

    public ContentId getReferenceMetaDataId()
    {
        return referenceMetaDataId;
    }

    public boolean hasReferenceMetaData() {
        return referenceMetaDataId != null;
    }

    public void setReferredContentId(ContentId referredContentId)
    {
        this.referredContentId = referredContentId;
    }

    public ContentId getReferredContentId()
    {
        return referredContentId;
    }

    public boolean hasReferredContent() {
        return referredContentId != null;
    }

    /**
     * Check it the content reference matches another content reference.
     * 
     * Both the referred content ids and the reference meta data ids must be
     * equal, or both missing.
     */
    public boolean equals(Object another)
    {
        if (another instanceof ContentReference)
        {
            ContentReference otherReference = (ContentReference) another;
            // Each pair of ids must be both null or equal by ContentId.equals, which also compares
            // version and branch.
            if (((this.referredContentId == null && otherReference.getReferredContentId() == null) 
                            || (this.referredContentId != null && this.referredContentId.equals(otherReference.getReferredContentId()))) 
                &&                                           
                ( (this.referenceMetaDataId == null && otherReference.getReferenceMetaDataId() == null) 
                        || (this.referenceMetaDataId != null && this.referenceMetaDataId.equals(otherReference.getReferenceMetaDataId())) ))
            {
                return true;
            }
        }

        return false;
    }

    public int hashCode()
    {
        int h1;
        int h2;
        h1 = (referredContentId != null ? referredContentId.hashCode() : 0);
        h2 = (referenceMetaDataId != null ? referenceMetaDataId.hashCode() : 0);
        // XOR matches equals, but swapping the two ids keeps the same hash, and the same id in
        // both fields gives 0.
        return h1 ^ h2;
    }

    public String toString()
    {
        return "[ContentReference: referred=" + referredContentId + ", metadata=" + referenceMetaDataId + "]";
    }
}
