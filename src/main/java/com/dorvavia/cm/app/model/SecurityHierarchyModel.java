package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A hierarchy model following the security parent relation.
 * <p>
 * The parent is the security parent, see {@link #getParentId(ContentRead)}.
 * The children are the security children that can be read, see
 * {@link #getChildren(ContentRead)}.
 */
@PublicApi
public class SecurityHierarchyModel extends HierarchyModel {
	private static final String CLASS = SecurityHierarchyModel.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS);

	@Override
	public ContentId getParentId(ContentRead content) throws CMException {
		return content.getSecurityParentId();
	}

	@Override
	public Iterator getChildren(ContentRead content) throws CMException {
		List childContents = new ArrayList();
		// Each child is fetched once only to test that it can be read. Failures are logged at FINE
		// and dropped, and the server order is kept. The inherited hasChildren pays the same cost.
		ContentId[] children = cmServer.getSecurityChildren(content
				.getContentId());
		for (int i = 0; i < children.length; i++) {
			try {
				/*
				 * Only content that can be read is returned.
				 */
				cmServer.getContent(children[i]);
			} catch (CMException cme) {
				logger.logp(Level.FINE, CLASS, "getChildren",
						"Could not get content, skipping it", cme);
				continue;
			}
			childContents.add(children[i]);
		}
		return childContents.iterator();
	}

}
