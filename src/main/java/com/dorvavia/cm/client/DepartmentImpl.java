package com.dorvavia.cm.client;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.cm.server.ServerNames;

/**
 * ContentWrapperFactory picks this class for the major named "Department" through its (Content,
 * CMServer) constructor.
 */
class DepartmentImpl extends ContentWrapper implements Department, ServerNames {

	public DepartmentImpl(Content content, CMServer cmServer) {
		super(content, DepartmentPolicy.class);

	}

	/**
	 * Returns this departments content list of child content.
	 */
	public ContentList getContentList() throws CMException {
		// The default list is the named "dorvavia.Department" list, not the wrapped content's
		// default list.
		return getContentList("dorvavia.Department");
	}
}
