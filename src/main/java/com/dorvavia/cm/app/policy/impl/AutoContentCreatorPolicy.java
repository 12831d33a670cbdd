/*
 * When the content is first created, copies a template content, commits the copy, records its id
 * in a content reference on the owning content and appends it to a named content list. initSelf
 * requires the templateContentId and insertionContentListName parameters and throws a
 * RuntimeException if either is missing. postCreateSelf marks the version as first and creates a
 * copy only when no recorded id exists. preCommitSelf then removes that copy from the list if the
 * recorded reference now points to other content.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.policy.ContentReferencePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;

public class AutoContentCreatorPolicy extends ContentReferencePolicy {
	/**
	 * Used both in the reference group name (policy name plus "_created") and as the reference
	 * name inside it.
	 */
	public static final String AUTOCREATED = "created";
	private ContentId templateContentId;
	private String insertionContentListName;
	private boolean isFirstVersion = false;
	private ContentId createdElement;

	@Override
	public void initSelf() {
		super.initSelf();
		templateContentId = PolicyUtil.getIdParameter("templateContentId", this);
		if (templateContentId == null) {
			throw new RuntimeException("Template content id ('templateContentId') must be specified.");
		}

		insertionContentListName = PolicyUtil.getParameter("insertionContentListName", this);
		if (insertionContentListName == null) {
			throw new RuntimeException("Target content list name ('insertionContentListName') must be specified.");
		}
	}

	@Override
	public void postCreateSelf() throws CMException {
		isFirstVersion = true;
		// previous() is read before create() writes the reference, so when an id is already
		// recorded no new copy is made.
		if (previous() == null) {
			createdElement = create();
			add(createdElement);
		}
	}

	@Override
	public void preCommitSelf() throws CMException {
		// createdElement stays null when postCreateSelf found an existing reference, so nothing is
		// removed in that case.
		if (isFirstVersion && createdElement != null) {
			ContentId previouslyCopied = previous();
			if (previouslyCopied != null) {
				// The copy is only taken out of the list here; the copied content itself is not
				// touched.
				if (!previouslyCopied.equals(createdElement)) {
					remove(createdElement);
				}
			}
		}
	}
	
	private ContentId previous() throws CMException {
		return getContent().getContentReference(getPolicyName() + "_" + AUTOCREATED, AUTOCREATED);
	}

	private void remove(ContentId element) throws CMException {
		final ContentList list = getContentList(insertionContentListName);
		// Removes only the first matching entry; entries with a null referred id are skipped.
		for (int i = 0; i < list.size(); i++) {
			final ContentReference entry = list.getEntry(i);
			if (entry.getReferredContentId() != null) {
				if (entry.getReferredContentId().equals(element)) {
					list.remove(i);
					return;
				}
			}
		}
	}

	private void add(ContentId element) throws CMException {
		ContentList contentList = getContentList(insertionContentListName);
		contentList.add(Integer.MAX_VALUE, new ContentReference(element, null));
	}

	private ContentId create() throws CMException {
		PolicyCMServer cmServer = getCMServer();
		// The template id may be symbolic, so it is resolved to a versioned id before it is
		// copied.
		VersionedContentId templateContentVersionedContentId = cmServer.translateSymbolicContentId(templateContentId);

		Policy templateContentPolicy = cmServer.createContentCopy(templateContentVersionedContentId, getContentId());
		cmServer.commitContent(templateContentPolicy);
		// The copy is committed before its id is read, and the id stored in the reference comes
		// from the committed copy.
		ContentId id = templateContentPolicy.getContentId().getContentId();

		getContent().setContentReference(getPolicyName() + "_" + AUTOCREATED, AUTOCREATED, id);

		return id;
	}
}
