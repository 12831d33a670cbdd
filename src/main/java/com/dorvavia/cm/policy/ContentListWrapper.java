package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ContentListWrapper is an implementation of {@link ContentList} which
 * enhances a "real" {@link ContentList} by wrapping it and implementing
 * convenience methods for interpreting the contents of the list.
 * 
 * <p>
 * A {@link ContentList} is an ordered list of {@link ContentId}s. Normally, a
 * ContentList only stores these {@link ContentId} values. A ContentList
 * Wrapper, on the other hand, can interpret the ContentList and not just
 * return the value of the referred content reference Content fields, but also
 * alter the contents of the reference Content field, create new reference
 * Content fields and so on.
 * 
 * <p>
 * A typical use for this is to have a "real" content list referring to news
 * articles, while a wrapping content list contains reference meta data,
 * referring to said news articles.
 * 
 * <p>
 * A content list wrapper can also be used for example to allow editors to
 * mark a referred content as "must have" by adding a reference metadata
 * content, adding a "hasto" attribute set to true.
 * 
 * <p>
 * If a ContentList Wrapper supports input templates, these should be of the
 * Dorvavia model (i.e. <code>dorvavia.InputTemplate</code> instances).
 */
@PublicApi
public interface ContentListWrapper extends ContentList
{
    /**
     * Called just after the wrapper object is instantiated. The
     * {@link ContentList} parameter is the {@link ContentList} to wrap and the
     * wrapperDefinition is a helper wrapper which allows you to access meta
     * data about the input template used. This may include parameters or other
     * settings which you might want to use for your implementation.
     * @throws CMException 
     */
    public void init(ContentList contentList, ContentListWrapperDefinition wrapperDefinition) throws CMException;

    /**
     * Return the {@link ContentListWrapperDefinition} object to this wrapper
     * instance.
     */
    public ContentListWrapperDefinition getWrapperDefinition();

    /**
     * Returns the contentList passed to the wrapper (the wrapped list).
     * @return the wrapped ContentList instance, if any.
     */
    public ContentList getWrappedContentList();

    /**
     * Takes the id of the regular content being added, not the id of its reference metadata
     * content.
     */
    public boolean isAddAllowed(ContentId regularContentId) throws CMException;

    /**
     * Should the list add metadata <i>automatically</i> when a reference
     * to the content is created without an explicit action for metadata, for
     * example using <code>addEntry(contentReference)</code>.
     * 
     * @param contentReference
     *            the reference for which the metadata content will be created
     *            or not.
     */
    public boolean isAddReferenceMetaDataAutomatically(
            ContentId contentReference) throws CMException;

    /**
     * Gets the reference meta data input template id.
     * @param referencedContentId 
     * @throws CMException 
     */
    public ContentId getReferenceMetaDataInputTemplateId(
            ContentId referencedContentId) throws CMException;

    /**
     * Create a new ReferenceMetaData content.
     * @param inputTemplateId input template to use
     * @return the id of the created content
     * @throws CMException 
     */
    public ContentId createNewReferenceMetaData(ContentId inputTemplateId)
            throws CMException;

    /**
     * Populate the new metadata object with values from the referenced object (ContentId reference)
     * including the policyTree specified. Used to initialize a (new) metadata object with values.
     */
    public void populateReferenceMetaDataFromContent(ContentRead referredContent,
    		Policy metadataPolicyTree) throws CMException;

    /**
     * Creates the {@link ContentReference} to the reference meta data of the
     * referenced content at the given index.
     * 
     * @return the new {@link ContentReference} created, or null if the list is not
     *         allowed to be modified.
     */
    public ContentReference insertNewReferenceMetaData(int index) throws CMException;

    /**
     * Callback method after adding a new entry.
     * @param index
     * @param reference
     */
    public void postAddCallback(int index, ContentReference reference);
}
