/*
 * Wraps a ContentList, forwarding most list operations to it and adding checks and optional
 * reference-metadata creation to inserts of ContentReference values. init stores the list and
 * definition, caches the ReferenceMetaData major and then calls initSelf; it must run before any
 * other method, since they dereference contentList or wrapperDefinition. Adding a ContentReference
 * resolves any external id, checks isAddAllowed, creates metadata when
 * shouldCreateReferenceMetaData holds, and ends in addToContentList, which calls postAddCallback.
 * New metadata is created through the definition's PolicyCMServer, filled from the referred
 * content, committed, and its id returned.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class ContentListWrapperImpl implements ContentListWrapper {
    
    /**
     * Used as the source class name in the logp calls and as the logger name.
     */
    protected static final String CLASS =
            ContentListWrapperImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /** 
     * The (current) wrapped contentList, i.e., the one found in the
     * legacy content list component(s).
     */
    protected ContentList contentList; 
    /**
     * Set by init; it supplies the PolicyCMServer and the owning policy used by isAddAllowed and
     * createNewReferenceMetaData, and rename writes the new list name into it.
     */
    protected ContentListWrapperDefinition wrapperDefinition;
    
    // typing cache
    private int referenceMetaDataMajor;

    /**
     * Leaves contentList and wrapperDefinition null, so init has to be called before the wrapper
     * is used.
     */
    public ContentListWrapperImpl() {
		// do nothing
	}


    /**
     * Initializes the wrapper with a definition.
     * 
     * @param contentList a list of associated content and reference metadata
     * @param wrapperDefinition definition of the wrapper
     * @throws CMException if the reference metadata major can not be looked up
     */
    @Override
    public final void init(ContentList contentList,
                           ContentListWrapperDefinition wrapperDefinition)
            throws CMException {
        
        this.contentList = contentList;
        this.wrapperDefinition = wrapperDefinition;
        
        PolicyCMServer cmServer = wrapperDefinition.getPolicyCMServer();        

        // Cached once here so that isContentRefMetaData can compare majors on every add without a
        // server lookup.
        referenceMetaDataMajor =
            cmServer.getMajorByName("ReferenceMetaData");
        
        // Called last, so overrides already see contentList, wrapperDefinition and the cached
        // major set.
        initSelf();
    }
    
    /**
     * To be overridden by subclasses that need to perform initialization in 
     * addition to that already done in {@link #init}. The wrapper definition 
     * can be accessed from this method with the method 
     * {@link #getWrapperDefinition()}. May throw a CMException if it needs 
     * access to the CMServer interface of the wrapper policy.
     */
    protected void initSelf() throws CMException {
    }
    
    /**
     * Returns the definition of this wrapper.
     */
    @Override
    public ContentListWrapperDefinition getWrapperDefinition() {
        return wrapperDefinition;
    }
    
    @Override
    public ContentList getWrappedContentList() {
        return contentList;
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.policy.ContentListWrapper#getReferenceMetaDataInputTemplateId(com.dorvavia.cm.ContentId)
     */
    @Override
    public ContentId getReferenceMetaDataInputTemplateId(ContentId referredId)
    throws CMException {
        // Ignores referredId and is never null, so in the base class the null fallback in
        // createNewReferenceMetaData is not taken and this external id goes straight to
        // createContent.
        return new ExternalContentId("p.DefaultReferenceMetaData");
    }
    
    /* (non-Javadoc)
     * @see com.dorvavia.cm.policy.ContentListWrapper#isAddReferenceMetaDataAutomatically(com.dorvavia.cm.ContentId)
     */
    @Override
    public boolean isAddReferenceMetaDataAutomatically(ContentId referredId)
    throws CMException {
        // Returning false makes shouldCreateReferenceMetaData false for every reference, so no
        // metadata is created on add unless a subclass overrides this.
        return false;
    }
    
    @Override
    public boolean isAddAllowed(ContentId referredContentId)
    throws CMException {
		 // Rejects only content synonymous with the wrapper policy's own content id, ignoring
		 // versions, so a list cannot refer to its owner; any other id is allowed.
		 return !wrapperDefinition.getPolicy().getCMServer()
                 .synonymousIdsIgnoreVersion(referredContentId, 
                		 wrapperDefinition.getPolicy().getContentId());
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.policy.ContentListWrapper#createNewReferenceMetaData(com.dorvavia.cm.ContentId)
     */
    @Override
    public ContentId createNewReferenceMetaData(ContentId referredId)
        throws CMException
    {
        PolicyCMServer cmServer = 
          this.getWrapperDefinition().getPolicyCMServer();
        // Looked up again through the server here instead of using the cached
        // referenceMetaDataMajor.
        int refMetaDataMajor = cmServer.getMajorByName("ReferenceMetaData");
        
        ContentId refMetaDataITId = 
          getReferenceMetaDataInputTemplateId(referredId);
        
        // Only reached when an override returns null; the default external id is then resolved to
        // a content id through the server.
        if (refMetaDataITId == null) {
            ExternalContentId eid =
                new ExternalContentId("p.DefaultReferenceMetaData");
            refMetaDataITId = cmServer.findContentIdByExternalId(eid);
        }
        
        logger.logp(Level.FINE, CLASS, "createNewReferenceMetaData", 
        		"New reference meta data template is " + refMetaDataITId);
            
        // Passes the major, the wrapper policy's content id and the template id chosen above.
        Policy refMetaData = cmServer.createContent(refMetaDataMajor,
            this.getWrapperDefinition().getPolicy().getContent().getContentId(),
            refMetaDataITId);

        // With a null referredId the metadata is created and committed without a referred content
        // id.
        if (referredId != null) {
        	ContentRead referredContent = 
        		getContentEvenIfNotCommitted(referredId, cmServer); 
        	populateReferenceMetaDataFromContent(referredContent, refMetaData);
        }
        
        // Committed before returning, so the returned id names stored content.
        cmServer.commitContent(refMetaData);
        
        logger.logp(Level.FINE, CLASS, "createNewReferenceMetaData", 
        		"New reference metadata is " + refMetaData.getContentId());
                
        return refMetaData.getContentId().getContentId();
    }

	/**
	 * When contentExists reports the id missing, it reads version -7 of the same id instead;
	 * otherwise the id is read unchanged and any CMException from getContent propagates.
	 */
	ContentRead getContentEvenIfNotCommitted(ContentId referredId , PolicyCMServer cmServer) throws CMException {
		if(!cmServer.contentExists(referredId)) {
           // fall back to a special version to read content that is not committed yet
           referredId = 
         	  new VersionedContentId(referredId, -7);
		 }
        ContentRead referredContent = cmServer.getContent(referredId);
		return referredContent;
	}
    
    /* (non-Javadoc)
     * @see com.dorvavia.cm.policy.ContentListWrapper#populateReferenceMetaDataFromContent(com.dorvavia.cm.client.ContentRead, com.dorvavia.cm.policy.Policy)
     */
    @Override
    public void populateReferenceMetaDataFromContent(ContentRead referredContent, Policy referenceMetaData) throws CMException
    {
    	((ReferenceMetaData)referenceMetaData).setReferredContentId(
                referredContent.getContentId().getContentId());
    }

    @Override
    public ContentReference insertNewReferenceMetaData(int index)
    throws CMException {
        // Only an index greater than size is rejected here; the entry at index is then read and
        // replaced, so the list length does not change.
        if(index > this.contentList.size()) {
            throw new OperationFailureException(
                "Can not insert reference metadata at a position outside of the current list");
        }

        ContentReference ref = this.contentList.getEntry(index);
        
        ContentId referenceMetaDataId = ref.getReferenceMetaDataId();
        
        // Existing metadata is never replaced; the caller gets OperationFailureException instead.
        if(referenceMetaDataId != null) {
            throw new OperationFailureException(
                "Can not insert reference metadata at a position where there "+
                "already exists a reference meta data");
        }
        
        ContentId referredContentId = ref.getReferredContentId();

        ContentId refMetaDataId = createNewReferenceMetaData(referredContentId); 

        // Pairs the entry's unchanged referred id with the newly committed metadata id and writes
        // it back with setEntry at the same index.
        ContentReference newRef = 
            new ContentReference(referredContentId, refMetaDataId);
        this.contentList.setEntry(index, newRef);
        
        return newRef;
    }

    @Override
    public ContentId add(int index, ContentId referredContentId,
                         boolean createTocEntry)
        throws CMException
    {
        // This overload skips the external-id check, isAddAllowed and metadata creation,
        // delegating straight to the list.
        return this.contentList.add(index, referredContentId, createTocEntry);
    }

    @Override
    public void add(int index, ContentReference contentRef)
    throws CMException {
        ContentId referredContentId = contentRef.getReferredContentId();
        
        // An external id must resolve to existing content; otherwise the add fails with
        // OperationNotAllowedException and the message key cm.msg.ContentInsertNotAllowed.
        if (referredContentId instanceof ExternalContentId) {
        	ExternalContentId externalId = (ExternalContentId) referredContentId;
        	
        	PolicyCMServer cmServer = getWrapperDefinition().getPolicyCMServer();
        	
        	if (cmServer.findContentIdByExternalId(externalId) == null) {
        		throw new OperationNotAllowedException(
        				"External ID \"" + externalId.getExternalId() + 
        				"\" can not be resolved to an existing content.",
        				"cm.msg.ContentInsertNotAllowed");
        	}
        }
        
        // A null referred id skips the allow check.
        if (referredContentId != null && !isAddAllowed(referredContentId)) {
            throw new OperationNotAllowedException(
                "Content " + contentRef.getReferredContentId() +
                " is not allowed in content list " + 
                this.getContentListStorageGroup(),
                "cm.msg.ContentInsertNotAllowed");
        }

        // The metadata id is set on the caller's contentRef object before it is added, so the
        // caller sees the change.
        if(shouldCreateReferenceMetaData(contentRef)) {
            ContentId referenceMetaDataId =
                createNewReferenceMetaData(contentRef.getReferredContentId());
            contentRef.setReferenceMetaDataId(referenceMetaDataId);
        }

        addToContentList(index, contentRef);
    }

    @Override
    public List add(int index, List referredContentIds, boolean createTocEntries)
            throws CMException {
        // Delegates without isAddAllowed checks or metadata creation.
        return this.contentList.add(
                index, referredContentIds, createTocEntries);
    }
    
    @Override
    public void add(int index, List contentRefs)
    throws CMException
    {
        // Stops as soon as index + i reaches the maximum size: with index 3 and max size 5, i = 0
        // and 1 go to positions 3 and 4, then i = 2 gives 5, which is not below 5, so the rest are
        // dropped without error; max size -1 means no limit.
        for (int i = 0;
            i < contentRefs.size() && continueAddingToList(index, i);
            i++)
        {
            ContentReference contentRef = (ContentReference)contentRefs.get(i);
            // Unlike the single add, a disallowed id throws a plain CMException, and references
            // added in earlier iterations stay in the list.
            if (contentRef.getReferredContentId() != null &&
                    !isAddAllowed(contentRef.getReferredContentId())) {
                throw new CMException(
                    "Content " + contentRef.getReferredContentId() +
                    " is not allowed in content list " + 
                    this.getContentListStorageGroup());
            }
            
            if(shouldCreateReferenceMetaData(contentRef)) {
                ContentId referenceMetaDataId =
                    createNewReferenceMetaData(contentRef.getReferredContentId());
                contentRef.setReferenceMetaDataId(referenceMetaDataId);
            }
            
            // Each reference goes to index + i, keeping the input order.
            addToContentList(index + i, contentRef);
        }
    }

    private boolean shouldCreateReferenceMetaData(ContentReference contentRef)
            throws CMException {
        // isContentRefMetaData comes last, so the server read it may do happens only when no
        // metadata id is set and automatic creation is on; a reference to metadata content never
        // gets metadata of its own.
        return (contentRef.getReferenceMetaDataId() == null &&
                isAddReferenceMetaDataAutomatically(contentRef.getReferredContentId()) &&
                !isContentRefMetaData(contentRef.getReferredContentId()));
    }

    private boolean continueAddingToList(int index, int i) throws CMException {
        // Each call to getMaxSize delegates to the wrapped list.
        return getMaxSize() == -1 || (index + i) < getMaxSize();
    }

    private void addToContentList(int index, ContentReference contentRef)
            throws CMException {
        this.contentList.add(index, contentRef);
        // The callback runs only after the list add returns, with the index used for that add.
        postAddCallback(index, contentRef);
    }

    /**
     * To be overridden by subclasses. Will be called after an element has 
     * been added at the index i.
     */
    @Override
    public void postAddCallback(int index, ContentReference contentRef) {
    }
    
    @Override
    public boolean allowAddToFullList()
    throws CMException
    {
        return this.contentList.allowAddToFullList();
    }

    @Override
    public int getMaxSize() throws CMException {
        return this.contentList.getMaxSize();
    }
    
    @Override
    public void move(int oldIndex, int newIndex)
    throws CMException
    {
        this.contentList.move(oldIndex, newIndex);
    }

    @Override
    public void rearrange(int[] newOrder)
    throws CMException
    {
        this.contentList.rearrange(newOrder);
    }

    @Override
    public Object remove(int index) {
        return this.contentList.remove(index);
    }

    @Override
    public void remove(int[] indices)
    throws CMException
    {
        this.contentList.remove(indices);
    }

    @Override
    public void setAllowAddToFullList(boolean addToFullList)
    throws CMException
    {
        this.contentList.setAllowAddToFullList(addToFullList);
    }

    @Override
    public void setEntry(int index, ContentReference contentRef)
    throws CMException
    {
        this.contentList.setEntry(index, contentRef);
    }

    @Override
    public void setMaxSize(int maxSize) throws CMException {
        // Writes to the list only when the value differs from the current maximum.
        if (this.contentList.getMaxSize() != maxSize)
            this.contentList.setMaxSize(maxSize);
    }

    @Override
    public String getContentListStorageGroup()
    throws CMException
    {
        return this.contentList.getContentListStorageGroup();
    }

    @Override
    public ContentReference getEntry(int index)
    throws CMException
    {
        return this.contentList.getEntry(index);
    }
    
    @Override
    public void rename(String newContentReferenceGroupName)
    throws CMException
    {
        // If rename throws, the definition keeps the old name; otherwise both are updated so the
        // definition's name follows the list.
        this.contentList.rename(newContentReferenceGroupName);
        this.wrapperDefinition.setContentListName(newContentReferenceGroupName);
    }
    
    @Override
    public ContentId getReferredContentId(int index) throws CMException {
        return this.contentList.getReferredContentId(index);
    }

    @Override
    public List getReferredContentIds()
    throws CMException
    {
        return this.contentList.getReferredContentIds();
    }

    @Override
    public ContentId getTocEntryId(int index) throws CMException {
        return this.contentList.getTocEntryId(index);
    }

    @Override
    public List getTocEntryIds()
    throws CMException
    {
        return this.contentList.getTocEntryIds();
    }
    
    @Override
    public int indexOf(ContentId contentId) throws CMException {
        return this.contentList.indexOf(contentId);
    }

    @Override
    public int size() {
        return this.contentList.size();
    }

    @Override
    public ListIterator getListIterator()
    {
        // Goes through getWrappedContentList, so a subclass override of that method changes the
        // iterator source.
        return this.getWrappedContentList().getListIterator();
    }

    @Override
    public boolean isReadOnly() {
        return this.contentList.isReadOnly();
    }

    private boolean isContentRefMetaData(ContentId contentId) throws CMException {
        // Ids with another major, or a null id, return false without reading content from the
        // server.
        if (contentId != null && contentId.getMajor() == referenceMetaDataMajor) { 
            PolicyCMServer cmServer = getWrapperDefinition().getPolicyCMServer();                

            try {

                ContentRead content = cmServer.getContent(contentId);

                // True only when the content read is a ReferenceMetaData instance.
                if (content instanceof ReferenceMetaData) {
                    return true;
                } else {
                    return false;
                }
            } catch (ContentOperationFailedException e) {
                // On ContentOperationFailedException it retries with the latest version id when
                // that differs from the id given; when they are equal it returns false.
                if (!contentId.equals(contentId.getLatestVersionId())) {
                    // retry with the latest version
                    return isContentRefMetaData(contentId.getLatestVersionId());
                } else {
                    return false;
                }
            }

        } else {
            return false;
        }
    }
}
