/*
 * Read access to search settings: whether search runs automatically and after what delay, whether
 * wildcard search is used, and the time-of-save selection.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SearchConfig {

   public static final String P_SEARCH_CONFIG_SETTINGS = "p.SearchConfigSettings";
   
   boolean isAutoSearchActive();
   int getAutoSearchDelay();
   boolean isWildCardSearch();
   SelectPolicy getTimeOfSave() throws CMException;

}
