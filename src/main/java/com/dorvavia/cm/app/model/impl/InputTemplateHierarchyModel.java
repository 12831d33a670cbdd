/*
 * Lists the ids of a content's children for hierarchy browsing, and never gives a parent. For
 * reference metadata, the children are its referred content followed by the entries of its
 * subtemplates list. For an input template, they are its subtemplates followed by its "www" output
 * templates. Any other content gets an empty iterator. Each list entry contributes its reference
 * metadata id if it has one, otherwise its referred content id, otherwise nothing.
 */
package com.dorvavia.cm.app.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.collections.ContentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Inputtemplate aware HierarchyModel. 
 * One Policy can have only a limited set of children.  An input
 * template has:  sub and output templates. A reference metadata entry
 * has its referred content and its sub templates.
 */ 
public class InputTemplateHierarchyModel extends HierarchyModel
{
    /** Parent not supported. */
	@Override
	public ContentId getParentId(ContentRead contentRead)
		throws CMException
	{
		// Always null, whatever the content, so this model gives no parent for any node.
		return null;
	}

	@Override
	public Iterator getChildren(ContentRead contentRead) throws CMException
	{
		List children = new ArrayList();
		ContentList subTemplates = null;
		ContentList outputTemplates = null;
		if (contentRead instanceof ReferenceMetaData) {

			ContentId formatId = ((ReferenceMetaData) contentRead).getReferredContentId();
			if (formatId != null) {
				children.add(formatId);
			}
			// The list is read by name because this branch holds reference metadata rather than an
			// InputTemplate; output templates stay null here.
			subTemplates = contentRead.getContentList("dorvavia.InputTemplate.Subtemplates");


		} else if (contentRead instanceof InputTemplate) {
			// Get potential subtemplates
			subTemplates = ((InputTemplate)contentRead).getSubTemplates();
			// Only the "www" output templates are added as children.
			outputTemplates = ((InputTemplate)contentRead).getOutputTemplates("www");
		}

		if (subTemplates != null) {
			for (int i = 0; i < subTemplates.size(); i++) {
				ContentReference cr = subTemplates.getEntry(i);
				// The metadata id wins, so an entry holding both ids adds one child, its metadata
				// id.
				if (cr.getReferenceMetaDataId() != null) {
					children.add(cr.getReferenceMetaDataId());
				} else
					if (cr.getReferredContentId() != null) {
						children.add(cr.getReferredContentId());
					}
			}
		}

		if (outputTemplates != null) {
			for (int i = 0; i < outputTemplates.size(); i++) {
				ContentReference cr = outputTemplates.getEntry(i);
				if (cr.getReferenceMetaDataId() != null) {
					children.add(cr.getReferenceMetaDataId());
				} else
					if (cr.getReferredContentId() != null) {
						children.add(cr.getReferredContentId());
					}
			}
		}

		// Duplicate ids are kept.
		return children.iterator();
	}
}
