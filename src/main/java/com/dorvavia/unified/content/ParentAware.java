/*
 * Gives an object a readable and writable parent ContentId.
 */
package com.dorvavia.unified.content;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ParentAware {
	public ContentId getParentId();
	public void setParentId(ContentId parentId);
}
