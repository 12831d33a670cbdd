/*
 * Starts a search and collects query decorators that can adjust the query before it runs.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.search.solr.QueryDecorator;

public interface SearchTrigger {

   void doSearch(OrchidContext oc) throws OrchidException;

   void addQueryDecorator(QueryDecorator queryDecorator);

}
