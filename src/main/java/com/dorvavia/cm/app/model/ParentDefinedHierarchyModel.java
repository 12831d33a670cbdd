package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.ParentUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Allows content children to be found if they have a dedicated parent relation,
 * often "insertParentId".
 * 
 * This hierarchy model can then be used as it is or as a fall back hierarchy
 * model in a scenario where there can be parents in many different relations.
 * 
 * If you choose to use this model in combination with another model then you
 * should choose to set the parent type too.
 */
@PublicApi
public class ParentDefinedHierarchyModel extends HierarchyModel {

	private String parentType;

	/**
	 * Unset means "insertParentId".
	 */
	public String getParentType() {
		if (parentType != null) {
			return parentType;
		}

		return "insertParentId";
	}

	/**
	 * Sets the type of parent relation that this hierarchy model will use. By
	 * default this relation has the name "insertParentId".
	 */
	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public ContentId getParentId(ContentRead content) throws CMException {
		// Read from the content itself, so no init is needed for the parent.
		ContentId parentId = ParentUtil.getParentId(content, getParentType());
		return parentId;
	}

	public Iterator getChildren(ContentRead content) throws CMException {
		// A reverse lookup through cmServer, so init must run first. The inherited hasChildren
		// builds this whole array.
		ContentId[] children = ParentUtil.getChildrenIds(content.getContentId(),
				getParentType(), cmServer);

		return Arrays.asList(children).iterator();
	}

}
