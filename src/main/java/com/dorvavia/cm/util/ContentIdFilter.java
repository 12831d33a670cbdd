package com.dorvavia.cm.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
   Filter content ids.
 */
@PublicApi
public interface ContentIdFilter {
	/** @return true if the content id should be accepted */
	public boolean accept(ContentId contentId);
}
