/*
 * Renders search results as an HTML table whose publish and modified date headers sort the list
 * when clicked. Each header click fires a SortEvent on the "list_sorter" Ajax listener. The
 * listener stores the field and direction in sortField and sortDescening, then reruns the search
 * through the SearchTrigger. Because the renderer registers itself with that trigger as a
 * QueryDecorator, decorate adds the stored sort to the Solr query. Both the header markup and the
 * query read the same two fields. release clears them and searches again.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.search.SearchTrigger;
import com.dorvavia.cm.app.search.events.SortEvent;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.JSUtils;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.solr.client.solrj.SolrQuery;

public class OListRenderer extends OResultRenderer implements QueryDecorator {
	/**
	 * Null means no explicit sort, so decorate leaves the query untouched.
	 */
	private String sortField = null;
	private boolean sortDescening = true;
    private final SearchTrigger searchTrigger;
    private OWidget[] searchRenderWidgets;

	public OListRenderer(OPagedContentSequence.ItemFactory itemFactory, SearchTrigger searchTrigger, OWidget... searchRenderWidgets) {
		super(itemFactory);
        this.searchTrigger = searchTrigger;
        this.searchRenderWidgets = searchRenderWidgets;
	}

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		StandardAjaxEventListener sortEventListener = new StandardAjaxEventListener() {
			@Override
			public boolean triggeredBy(OrchidContext context, AjaxEvent ev) {
				return (ev instanceof SortEvent);
			}
		
			@Override
			public JSCallback processEvent(OrchidContext context, AjaxEvent event)
					throws OrchidException {
				SortEvent sortEvent = (SortEvent) event;
				String newSortField = sortEvent.getFieldName();
				// The comparison is by reference (!=). Only when it finds a difference is the sort
				// state replaced and a new search started; otherwise the event changes nothing.
				if (sortField != newSortField){
					sortField = newSortField;
					sortDescening = sortEvent.isDesc();
					searchTrigger.doSearch(context);
				}
				
				return null;
			}
		};

        // Each widget passed to the constructor is attached to the listener through
        // addRenderWidget.
        for (OWidget widget : searchRenderWidgets) {
            sortEventListener.addRenderWidget(widget);
        }

        searchTrigger.addQueryDecorator(this);

        // This name must match the source "list_sorter" that printHeader passes to sortOnField, or
        // header clicks reach no listener.
        getTree().registerAjaxEventListener("list_sorter",  sortEventListener);
	}
	
	@Override
	public void localRender(OrchidContext oc) throws IOException,
			OrchidException {
		Device dev = oc.getDevice();

		dev.println("<div class='listView' id='searchListView'>");
		dev.println("<table class='search_result' id='search_result_list'>");

		dev.println("<thead>");
		printHeader(oc);
		dev.println("</thead>");

		dev.println("<tbody>");
		// resultItems must already be set through setResultItems; each item renders its own table
		// row markup.
		for (OWidget item : resultItems) {
			item.render(oc);
		}
		dev.println("</tbody>");
		
		dev.println("</table>");
		dev.println("</div>");
	}


	private void printHeader(OrchidContext oc) throws IOException,
			OrchidException {
		Device dev = oc.getDevice();
		ResourceBundle rb = oc.getMessageBundle();

		dev.println("<tr>");
		dev.println("<th class='name'>"
				+ LocaleUtil.format("p.flowsearch.ListView.name", rb) + "</th>");
		dev.println("<th class='type'>"
				+ LocaleUtil.format("p.flowsearch.ListView.type", rb) + "</th>");
		dev.println("<th onclick='" + sortOnField("list_sorter", "publishingDate") + "' class='publish_date " + sortCssClasses("publishingDate") + "'>"
				+ LocaleUtil.format("p.flowsearch.ListView.publish_date", rb) + "</th>");
		dev.println("<th onclick='" + sortOnField("list_sorter", "modifiedDate") + "' class='modified_date " + sortCssClasses("modifiedDate") + "'>"
				+ LocaleUtil.format("p.flowsearch.ListView.modified_date", rb) + "</th>");
		dev.println("<th class='copy'></th>");
		dev.println("</tr>");
	}
	
	private String sortCssClasses(String fieldName) {
		// For sortField "modifiedDate" with sortDescening true, the modified header gets "sortable
		// desc" and the publish header gets "sortable " with no direction.
		return "sortable " + (fieldName.equals(sortField) ? (sortDescening ? "desc" : "asc") : "");
	}

	@Override
	public SolrQuery decorate(SolrQuery query) {
		if (sortField != null){
			query.addSortField(sortField, sortDescening ? SolrQuery.ORDER.desc : SolrQuery.ORDER.asc);
		}
		
		return query;
	}

	
	private String sortOnField(String src, String name) throws OrchidException {
		// Clicks cycle through three states. On a new field the event carries (name, desc). On the
		// field sorted descending it carries (name, asc). On the field sorted ascending it carries
		// (null, desc), which clears the sort.
		String fieldName = (!sortDescening && name.equals(sortField)) ? null : name;
		
		//change sort if field is current sortfield
		boolean eventSortDesc = name.equals(sortField) ? !sortDescening : true;
		// The script is converted with toHTML because it is placed inside a single-quoted onclick
		// attribute.
		return CharConv.CC.toHTML(JSUtils.createEventTriggerScript(src, new SortEvent(fieldName, eventSortDesc), null));
	}
	
	
	@Override
	public void release(OrchidContext oc) throws OrchidException {
		// A search is rerun only if a sort was active, so the results go back to the default
		// order.
		if (sortField != null) {
			reset();
			this.searchTrigger.doSearch(oc);
		}
	}
	
	public void reset() {
		sortField = null;
		sortDescening = true;
	}
}
