package com.dorvavia.cm.app.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.collections.ContentList;

import java.util.ArrayList;
import java.util.Iterator;

/** HierarchyModel for extended publishing.
 * getParent method uses the insertParentId to determine the parent.
 * getChildren method returns referenceMetaDataId in list entries.
 */ 
public class ExtendedPublishHierarchyModel extends HierarchyModel
{

	/**
	 * The insertParentId reference in the dorvavia.Parent group takes precedence; the security
	 * parent is used only when it is absent.
	 */
	@Override
	public ContentId getParentId(ContentRead contentRead) throws CMException
	{
		if (contentRead instanceof ReferenceMetaData) {
			// reference metadata uses its security parent id
			return contentRead.getSecurityParentId();
		}
		ContentId parentId = contentRead.getContentReference("dorvavia.Parent", "insertParentId");
		if(parentId == null) {
			// fall-back to content's security parent id 
			parentId = contentRead.getSecurityParentId();  
		}
		return parentId;
	}

	@Override
	public Iterator getChildren(ContentRead contentRead) throws CMException
	{
		ArrayList children = new ArrayList();
		ContentList contentList = contentRead.getContentList();
		for (int i = 0; i < contentList.size(); i++) {
			ContentReference cr = contentList.getEntry(i);
			// The reference metadata id wins over the referred content id, so an entry with both
			// yields only the metadata id. Entries with neither are skipped.
			if (cr.getReferenceMetaDataId() != null) {
				children.add(cr.getReferenceMetaDataId());
			} else
				if (cr.getReferredContentId() != null) {
					children.add(cr.getReferredContentId());
				}
		}
		return children.iterator();
	}
}
