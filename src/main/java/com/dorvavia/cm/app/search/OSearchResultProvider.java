/*
 * Marks a policy widget that also supplies its search result as a list of content ids.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface OSearchResultProvider extends OPolicyWidget, SearchResultProvider {    
}
