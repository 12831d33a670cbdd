/*
 * A dropdown that chooses between newest-first and relevance ordering for Solr searches. initSelf
 * creates the select with "latestFirst" preselected. getSortKey exposes the selected value to the
 * base class, and decorate turns it into the Solr sort.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrQuery;

@PublicApi
public class OSortOrderSearchWidget extends OAbstractSortOrderSearchWidget implements OSearchWidget, QueryDecorator {
	  OSelect sortOrderSelect;

	    public void initSelf(OrchidContext oc)
	            throws OrchidException
	    {
	        super.initSelf(oc);
	        
	        sortOrderSelect = new OSelect();
			addAndInitChild(oc, sortOrderSelect);

			sortOrderSelect.addOption(LocaleUtil.format("cm.label.LatestFirst",
							oc.getMessageBundle()), "latestFirst");
			sortOrderSelect.addOption(LocaleUtil.format(
					"cm.label.MostRelevantFirst", oc.getMessageBundle()),
					"mostRelevantFirst");
	        		
	        // The widget starts with newest-first ordering until the user changes the select.
	        sortOrderSelect.setSelectedValue("latestFirst");
	    }
	    
	    public void localRender(OrchidContext oc) throws IOException, OrchidException {
			Device dev = oc.getDevice();
			dev.print("<h2 style='padding: 2px 5px 0px 5px;'>");
			dev.printLocalized("cm.label.SortOrder");
			dev.print("</h2><div>");
			sortOrderSelect.render(oc); 
			dev.print("</div>");
		}

	    @Override
		protected String getSortKey() {
			return sortOrderSelect.getSelectedValue();
		}
	    

		
	    public SolrQuery decorate(SolrQuery sourceQuery) {
	    	// Any key other than "latestFirst" takes the else branch.
	    	if (getSortKey().equals("latestFirst")) {
	    		return sourceQuery.addSortField(IndexFields.MODIFIED_DATE.fieldName(), SolrQuery.ORDER.desc);
	    	} else {
	    		// Removing the descending modified-date sort leaves the query without that
	    		// ordering, so Solr's default score order applies unless other sort fields remain.
	    		return sourceQuery.removeSortField(IndexFields.MODIFIED_DATE.fieldName(), SolrQuery.ORDER.desc);
	    	}
	    	
	    }
}
