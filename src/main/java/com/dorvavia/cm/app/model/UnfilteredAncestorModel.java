package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;

/**
 * Use this ancestor model (rather than {@link AncestorModel}) if you're
 * building a tree of ancestors for an editor, since it will show also the
 * ancestors that the editor does not have permission to read.
 */
public class UnfilteredAncestorModel extends AncestorModel {

	/**
	 * With every parent allowed, the climb stops only at a missing parent, a self reference, a
	 * repeat, or the cap.
	 */
	@Override
	boolean hasPermission(ContentId parentId) throws CMException {
		return true;
	}

}
