/*
 * Combines a content list provider with java.util.List, so ContentListLazyModel can serve as both.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.collections.ContentListProvider;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

@PublicApi
public interface ContentListProviderListBased extends ContentListProvider, List {
}
