package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A content that represents an article. An article can appear in multiple
 * places.
 */
@PublicApi
public interface Article extends WorkflowAwareContent, MultipleContentListAware {

}
