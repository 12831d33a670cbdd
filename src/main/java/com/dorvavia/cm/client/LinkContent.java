/*
 * Lets a content report the id of the content it links to.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface LinkContent {
    public ContentId getLinkedContentId();
}
