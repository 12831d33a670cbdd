/*
 * Exposes a CM content list as a model list: elements come from a vector store over the lazy
 * provider, while every ContentListModel operation is forwarded unchanged to the ContentList that
 * provider returned at construction. The model type it receives is whatever the domain holds under
 * the ContentReference array name that ModelTypeFactoryContentList registers.
 */
package com.dorvavia.siteengine.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.policy.ContentListModel;
import com.dorvavia.cm.app.policy.ContentListProviderListBased;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelListBase;
import com.dorvavia.model.ModelStoreInVector;

import java.util.List;
import java.util.ListIterator;

/**
 * Model describing a CM ContentList.
 *
 */
public class ModelListContentListLazyModel extends ModelListBase implements ContentListModel
{	
	/**
	 * Target of all delegating methods; set once in the constructor and null when the provider
	 * failed to supply a list.
	 */
	private ContentList contentList;

	public ModelListContentListLazyModel(ModelDomain modelDomain, ContentListProviderListBased contentListLazyModel)
	{
		// The same provider object serves as the element store here and as the source of
		// contentList below.
		super(modelDomain, modelDomain.getModelType(ModelTypeFactoryContentList.MODEL_TYPE_NAME), new ModelStoreInVector(contentListLazyModel));
		
		try
        {
	        // Read only once here, so the delegating methods keep using this list even if the
	        // provider would later return another.
	        contentList = contentListLazyModel.getContentList();
        }
        catch (CMException e)
        {
        	// The CMException is swallowed and leaves the field null, so any delegating method
        	// called later throws NullPointerException instead of a CMException.
        	contentList = null;
        }
	}

	/**
	 * Each delegating method from here on passes its arguments straight through, so index ranges,
	 * read-only rules and thrown CMExceptions are those of the wrapped ContentList.
	 */
	public ContentId add(int index, ContentId referredContentId, boolean createTocEntry) throws CMException
    {
	    return contentList.add(index, referredContentId, createTocEntry);
    }

	public void add(int index, ContentReference contentRef) throws CMException
    {
	    contentList.add(index, contentRef);
    }

	@SuppressWarnings("rawtypes")
	public List add(int index, List referredContentIds, boolean createTocEntries) throws CMException
    {
	    return contentList.add(index, referredContentIds, createTocEntries);
    }

	public void add(int index, List contentRefs) throws CMException
    {
	    contentList.add(index, contentRefs);
    }

	public boolean allowAddToFullList() throws CMException
    {
	    return contentList.allowAddToFullList();
    }

	public String getContentListStorageGroup() throws CMException
    {
	    return contentList.getContentListStorageGroup();
    }

	public ContentReference getEntry(int index) throws CMException
    {
	    return contentList.getEntry(index);
    }

	public ListIterator getListIterator()
    {
	    return contentList.getListIterator();
    }

	public int getMaxSize() throws CMException
    {
	    return contentList.getMaxSize();
    }

	public ContentId getReferredContentId(int index) throws CMException
    {
	    return contentList.getReferredContentId(index);
    }

	@SuppressWarnings("rawtypes")
	public List getReferredContentIds() throws CMException
    {
	    return contentList.getReferredContentIds();
    }

	public ContentId getTocEntryId(int index) throws CMException
    {
	    return contentList.getTocEntryId(index);
    }

	@SuppressWarnings("rawtypes")
	public List getTocEntryIds() throws CMException
    {
	    return contentList.getTocEntryIds();
    }

	public int indexOf(ContentId contentId) throws CMException
    {
	    return contentList.indexOf(contentId);
    }

	public boolean isReadOnly()
    {
	    return contentList.isReadOnly();
    }

	public void move(int oldIndex, int newIndex) throws CMException
    {
	    contentList.move(oldIndex, newIndex);
    }

	/**
	 * The newOrder array is passed as is; its meaning and validation belong to
	 * ContentList.rearrange.
	 */
	public void rearrange(int[] newOrder) throws CMException
    {
	    contentList.rearrange(newOrder);
    }

	/**
	 * Unlike most mutators here this declares no CMException, matching the wrapped remove(int).
	 */
	public Object remove(int index)
    {
	    return contentList.remove(index);
    }

	public void remove(int[] indices) throws CMException
    {
	    contentList.remove(indices);
    }

	public void rename(String newContentReferenceGroupName) throws CMException
    {
	    contentList.rename(newContentReferenceGroupName);
    }

	public void setAllowAddToFullList(boolean addToFullList) throws CMException
    {
	    contentList.setAllowAddToFullList(addToFullList);
    }

	public void setEntry(int index, ContentReference contentRef) throws CMException
    {
	    contentList.setEntry(index, contentRef);
    }

	public void setMaxSize(int maxSize) throws CMException
    {
	    contentList.setMaxSize(maxSize);
    }

	public int size()
    {
	    return contentList.size();
    }
}
