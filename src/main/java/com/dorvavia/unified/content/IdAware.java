/*
 * Gives an object a readable and writable ContentId identity.
 */
package com.dorvavia.unified.content;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface IdAware {
	public ContentId getId();
	public void setId(ContentId contentId);
}
