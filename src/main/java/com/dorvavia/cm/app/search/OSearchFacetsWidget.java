/*
 * Shows Solr facet values as clickable filters and keeps the filters the user has chosen, with at
 * most one value per facet field. As a QueryDecorator it adds the configured facet fields and the
 * chosen filters to each query. onResult then stores the returned facet counts and the total hit
 * count, and localRender turns them into a list of chosen filters and a list of available values.
 * Clicking a value or a chosen filter fires a FacetEvent. Its listener updates the chosen filters,
 * asks the SearchTrigger to search again, and re-renders this widget and the given result widgets.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.lifecyclehook.OAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.JSUtils;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FacetField.Count;
import org.apache.solr.client.solrj.response.QueryResponse;

public class OSearchFacetsWidget extends OWidgetBase implements QueryDecorator {
   private static final long serialVersionUID = 3424089790467313185L;
   
   /**
    * Facet counts from the latest result. This is null until onResult has run, and in that case no
    * available facets are rendered.
    */
   private List<FacetField> facets;
   /**
    * Keyed by Solr field name, so a later setting with the same field name replaces an earlier
    * one. Only fields in this map are requested from Solr, accepted from events or rendered.
    */
   private final Map<String, FacetSetting> facetSettings = new HashMap<String, FacetSetting>();
   private final SearchTrigger searchTrigger;
   private final OWidget[] searchRenderWidgets;
   /**
    * Holds one filter per field, in the order the fields were first chosen. Choosing another value
    * for the same field replaces the value but keeps the field's position.
    */
   private Map<String, FacetFilter> chosenFacets = new LinkedHashMap<String, FacetFilter>();
   private boolean showAvailableFacets = true;
   /**
    * Hit count of the latest search, compared against each value's count in filterValues.
    */
   private long totalResultCount = 0;
   private OAjaxBusyIndicator busyIndicator;
   
   public OSearchFacetsWidget(List<FacetSetting> facetSettings, SearchTrigger trigger, OWidget... searchRenderWidgets) {
      for (FacetSetting setting : facetSettings) {
         this.facetSettings.put(setting.getSolrFieldName(), setting);
      }
      
      this.searchTrigger = trigger;
      this.searchRenderWidgets = searchRenderWidgets;
   }
   
   @Override
   public void initSelf(OrchidContext oc) throws OrchidException {
      StandardAjaxEventListener facetEventListener = new StandardAjaxEventListener() {
         public JSCallback processEvent(OrchidContext oc, AjaxEvent e) throws OrchidException {
            FacetEvent event = (FacetEvent) e;
            
            FacetFilter facetFilter = new FacetFilter(event);
           
            // Events for fields without a setting are ignored and trigger no search. This keeps
            // chosenFacets limited to configured fields, so renderChosenFacets can look up their
            // settings without a null check.
            if (!facetSettings.containsKey(facetFilter.field)) {
               return null;
            }
            
            // A remove event drops the field's filter whatever value it carries. Any other event
            // replaces an earlier value for that field.
            if (event.isRemove()) {
               chosenFacets.remove(facetFilter.field);
            }
            else {
               chosenFacets.put(facetFilter.field, facetFilter);
            }
            
            // The new search calls decorate with the updated filters, so the render widgets
            // registered below show the narrowed results.
            searchTrigger.doSearch(oc);
            
            return null;
         }

         public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
            return e instanceof FacetEvent;
         }
      };
      
      facetEventListener.addRenderWidget(this);
      
      for (OWidget renderWidget : searchRenderWidgets) {
         facetEventListener.addRenderWidget(renderWidget);
      }
      
      getTree().registerAjaxEventListener(this, facetEventListener);
   }
   
   @Override
   public void localRender(OrchidContext oc) throws IOException,
         OrchidException {
      super.localRender(oc);
      
      Device device = oc.getDevice();
      
      renderChosenFacets(device);
      
      if (showAvailableFacets) {
         renderAvailableFacets(device, oc);
      }
   }

   private void renderChosenFacets(Device device) throws IOException,
         OrchidException {
      if ((chosenFacets.size() > 0)) {
         device.println("<div class='chosen_search_facets'>");
         device.println("<ul class='facets_fields'>");
         
         for (FacetFilter chosenFacet : chosenFacets.values()) {

            FacetSetting facetSetting = facetSettings.get(chosenFacet.field);
            
            device.println("<li>" + facetSetting.getDisplayName());
            device.println("<ul class='facets_values'>");
            
            // Each chosen value links to a remove event, so clicking it clears that field's
            // filter. The link text is the transformed value, HTML-escaped.
            device.println("<li><a onclick='" + makeTriggerCall(chosenFacet.field, chosenFacet.value, true) + "'>" + CharConv.CC.toHTML(facetSetting.getValueTransformer().transform(chosenFacet.value)) + "</a></li>");
            
            device.println("</ul>");
            device.println("</li>");
         }
         
         device.println("</ul>");
         device.println("</div>");
      }
   }

   private void renderAvailableFacets(Device device, OrchidContext oc) throws IOException,
         OrchidException {
      if (facets != null && facets.size() > 0) {
         device.println("<div class='search_facets'>");
         device.println("<ul class='facets_fields'>");
         
         // Fields already chosen are left out here, so a field appears either as a chosen filter
         // or as available values, never both.
         for (FacetField facet : filterOutChosen(facets)) {
            if (facetSettings.containsKey(facet.getName())) {
               FacetSetting facetSetting = facetSettings.get(facet.getName());

               if (facet.getValues() != null) {
                  List<Count> values = filterValues(facet.getValues());

                  if (values.size() > 0) {
                     device.println("<li>" + facetSetting.getDisplayName());
                     device.println("<ul class='facets_values'>");
                     String valueDisplayString;
                     
                     for (Count value : values) {
                        valueDisplayString = CharConv.CC.toHTML(facetSetting.getValueTransformer().transform(value.getName()));
                        
                        device.println("<li>");

                        // filterValues negated the counts of values that match every hit, so a
                        // non-positive count marks a value that would not narrow the search. Such
                        // a value is shown as plain text with its count made positive again. For
                        // example, with 25 hits a value counted 25 becomes -25 and renders as
                        // "(25)" with no link.
                        if (value.getCount() > 0) {
                           device.println("<a title='" + makeHoverTitle(value.getCount(), oc) + "' onclick='" + makeTriggerCall(facet.getName(), value.getName(), false) + "'>" + valueDisplayString + " (" + value.getCount() + ")</a>");
                        }
                        else {
                           device.println("<span>" + valueDisplayString + " (" + (- value.getCount()) + ")</span>");
                        }
                        
                        device.println("</li>");
                     }

                     device.println("</ul>");
                     device.println("</li>");
                  }
               }
            }
         }
         
         device.println("</ul>");
         device.println("</div>");
      }
   }

   /**
    * Builds a localized tooltip from the key p.flowsearch.Facet.Count, with the count as its only
    * argument.
    */
   private String makeHoverTitle(long count, OrchidContext oc) {
      return LocaleUtil.format("p.flowsearch.Facet.Count", new Object[] {count}, oc.getLocale(), oc.getMessageBundle());
   }

   /**
    * Clears the chosen filters without searching again. The next decorate call then adds no filter
    * queries.
    */
   public void reset() {
      chosenFacets.clear();
   }
   
   private List<FacetField> filterOutChosen(List<FacetField> facets) {
      List<FacetField> filtered = new ArrayList<FacetField>(facets.size());
      
      for (FacetField field : facets) {
        if (chosenFacets.containsKey(field.getName())) {
           continue;
        }
         
        filtered.add(field);
      }
      
      return filtered;
   }
   
   /**
    * Counts below the total hit count are kept as they are, and the others are replaced with a
    * negated copy. This lets the renderer tell the two kinds apart without a second list. If the
    * total is 0, a count of 0 stays 0 and is also shown without a link.
    */
   private List<Count> filterValues(List<Count> values) {
      List<Count> filtered = new ArrayList<Count>(values.size());
      
      for (Count value : values) {
         if (value.getCount() < totalResultCount) {
            filtered.add(value);
            continue;
         }
         
         filtered.add(new Count(value.getFacetField(), value.getName(), - value.getCount()));
      }
      
      return filtered;
   }

   @Override
   public boolean isAjaxTopWidget() {
      return true;
   }

   /**
    * Must run after each search, so that rendering uses that search's facet counts and hit total.
    */
   public void onResult(QueryResponse queryResponse) {
      facets = queryResponse.getFacetFields();
      totalResultCount = queryResponse.getResults().getNumFound();
   }
   
   /**
    * Asks Solr for the top 10 values of each configured field that occur at least once, and adds
    * one filter query per chosen facet. The {!field f=...} prefix hands the value to Solr's field
    * query parser, so the value is matched against that field instead of being parsed as query
    * syntax.
    */
   public SolrQuery decorate(SolrQuery query) {
      query.setFacetMinCount(1);
      query.setFacetLimit(10);
      
      for (String solrField : facetSettings.keySet()) {
         query.addFacetField(solrField);
      }
      
      for (FacetFilter filter : chosenFacets.values()) {
         query.addFilterQuery("{!field f=" + filter.field + "}" + filter.value);
      }
      
      return query;
   }
   
   /**
    * Builds the script that fires a FacetEvent on this widget. It is HTML-escaped so it can sit
    * inside a single-quoted onclick attribute. A busy indicator hook is attached only if
    * setBusyIndicator was called before rendering.
    */
   private String makeTriggerCall(String facetName, String facetValue, boolean remove) throws OrchidException {
      return CharConv.CC.toHTML(JSUtils.createEventTriggerScript(this, new FacetEvent(facetName, facetValue, remove), busyIndicator != null ? busyIndicator.createLifecycleHook() : null));
   }
   
   private class FacetFilter {
      String field;
      String value;
      
      public FacetFilter(FacetEvent e) {
         this.field = e.getFacetName();
         this.value = e.getFacetValue();
      }
   }
   
   /**
    * When false, localRender writes only the chosen filters.
    */
   public void showAvailableFacets(boolean setting) {
      showAvailableFacets = setting;
   }
   
   /**
    * Set the busy indicator used while facet searches are running.
    */
   public void setBusyIndicator(OAjaxBusyIndicator busyIndicator) {
      this.busyIndicator = busyIndicator;
   }
}
