package com.dorvavia.cm.collections;

import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Marker interface for classes that provide a content list.
 */
@PublicApi
public interface ContentListProvider extends ContentListAware {

}
