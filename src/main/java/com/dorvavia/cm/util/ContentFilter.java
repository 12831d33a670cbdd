package com.dorvavia.cm.util;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
   Filter content.
 */
@PublicApi
public interface ContentFilter {
	/** @return true if the content should be accepted */
	public boolean accept(ContentRead content);
}
