/*
 * Shows search results, held as ContentIds, inside an outer div. Each id becomes an item widget
 * through the item factory of an OResultRenderer, which is also kept as a child widget and renders
 * the items. updateList appends ids to listState and creates their widgets, and refresh rebuilds
 * all widgets from listState; resetRenderer relies on refresh to switch to another renderer's
 * factory. localRender prints either an optional no-results heading, or an optional count heading
 * followed by the renderer's output. The count is exact, taken from listState, only after
 * setAllHitsAdded(true); otherwise the value from setApproxNumberOfResults is shown.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.widget.impl.Localizer;
import com.dorvavia.cm.app.search.searchwidget.OResultRenderer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This List is a specialized List for displaying search results.  
 * 
 * The list contains ContentIds.
 */
public class OSearchResultList extends OListBasic implements OList
{        
    /**
     * Ids received so far, in arrival order; refresh rebuilds item widgets from this list, and
     * whether it is empty decides what localRender prints.
     */
    private List<ContentId> listState = new ArrayList<ContentId>(); 
    private Localizer localizer = new Localizer();

    private String cssClass;
    private OResultRenderer renderer;

    private boolean showEmptyResultMessage = true;
    private boolean showTotalResultMessage = false;
 
    /**
     * Printed only while the count heading is on and allHitsAdded is false; this class never
     * computes it.
     */
    private long approxNumberOfResults;
    
    // only used when showTotalResultMessage = true
    private boolean allHitsAdded = false;

    public OSearchResultList(OResultRenderer renderer) {
        super(renderer.getItemFactory());
        this.renderer = renderer;
    }

    /**
     * Reset the renderer for results
     * 
     * @param newRenderer  The new OResultRenderer, can not be null
     * @param oc
     * @throws OrchidException
     */
    public void resetRenderer(OResultRenderer newRenderer, OrchidContext oc) throws OrchidException
    {
        // Compared by reference, so an equal but distinct renderer still triggers a full
        // replacement.
        if (renderer != newRenderer) {
            // renderer should be replaced 
            renderer.release(oc);
            discardAllChildren();
            super.itemFactory = newRenderer.getItemFactory();
            renderer = newRenderer;            
            addAndInitChild(oc, newRenderer);
            refresh(oc); // adds and inits the list items
        } // else - it is same ( really the same object) and nothing should be done.
    }

    public void initSelf(OrchidContext oc) throws OrchidException
    {       
        super.initSelf(oc);
        // The renderer becomes a child after the base init; resetRenderer repeats this step for a
        // replacement renderer.
        addAndInitChild(oc, renderer);
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();
                
        // When cssClass is null, only the fixed class searchAreaResult is written.
        String additionalClasses = cssClass != null ? " " + cssClass : "";
        device.println("<div id=\"" + getCompoundId() + "\" class=\"searchAreaResult " + additionalClasses + "\">");

        if (listState.isEmpty()) {          
            if (isShowEmptyResultMessage()) {
                device.println("<div>");
                String noSearchResultMsg = localizer.localize(oc, "search.NoResultsMatchingQuery");
                device.println("<h2 class='customThumbSearchHit'>" + noSearchResultMsg + "</h2>");
                device.println("</div>");
            }            
        } else {
            if (isShowTotalResultMessage()) {
                device.print("<h2 class='customThumbSearchHit'>");
                if (allHitsAdded) {
                    // Exact count: 1 selects the singular message key, and any other number, such
                    // as 7, selects the plural key.
                    int numberOfResults = listState.size();
                    if (numberOfResults == 1) {
                        device.print(LocaleUtil.format("p.flowsearch.FoundOne", new Object[] {Integer.valueOf(numberOfResults)}, 
                                oc.getLocale(), oc.getMessageBundle()));
                    } else {
                        device.print(LocaleUtil.format("p.flowsearch.FoundMany", new Object[] {Integer.valueOf(numberOfResults)}, 
                                oc.getLocale(), oc.getMessageBundle()));      
                    }
                } else {
                    device.print(LocaleUtil.format("search.FoundApprox", new Object[] {Long.valueOf(approxNumberOfResults)}, 
                            oc.getLocale(), oc.getMessageBundle()));
                }
                device.println("</h2>");
            }
               
            // The renderer receives the current item widgets just before rendering, so it draws
            // what updateList or refresh last produced.
            renderer.setResultItems(listItemWidgets);
            renderer.render(oc);
        }
        device.println("</div>");
    }

    public void updateList(OrchidContext oc, List<ContentId> list) throws OrchidException
    {
        // Items are created directly from the content ids and kept in listState,
        // so OListBasic.updateList(oc, list) is not called.
        for (ContentId contentId : list) {
            listState.add(contentId);
            OWidget listItem = itemFactory.createItem(oc, contentId);
            addItemWidget(oc, listItem);
        }
    }

    public void clear()
    {
        listState.clear();
        clearListItemWidgets();
        // Resetting the flag makes the next count heading fall back to the approximate number
        // until setAllHitsAdded(true) is called again.
        allHitsAdded = false;
    }

    /*
     * Recreates the item widgets from the stored content ids.
     */
    public void refresh(OrchidContext oc) throws OrchidException
    {
        clearListItemWidgets();
        for (ContentId contentId : listState) {
            OWidget listItem =  itemFactory.createItem(oc, contentId);
            addItemWidget(oc, listItem);
        }
    }


    /**
     * An optional CSS class that is added to the div
     * 
     * @param cssClass the additional part of the class.
     */
    public void setAdditionalClass(String cssClass)
    {
        this.cssClass = cssClass;
    }

    public boolean isAjaxTopWidget() {
        return true;
    }

    public void setShowEmptyResultMessage(boolean showEmptyResultMessage) {
        this.showEmptyResultMessage = showEmptyResultMessage;
    }

    public boolean isShowEmptyResultMessage() {
        return showEmptyResultMessage;
    }

    public void setShowTotalResultMessage(boolean showTotalResultMessage) {
        this.showTotalResultMessage = showTotalResultMessage;
    }

    public boolean isShowTotalResultMessage() {
        return showTotalResultMessage;
    }
    
    /**
     * The incomplete state is kept in the renderer, not in this list, so it carries over only as
     * long as the same renderer stays in place.
     */
    public boolean isIncomplete() {
        return renderer.isIncomplete();
    }
    
    public void setIncomplete(boolean isIncomplete) {
        renderer.setIncomplete(isIncomplete);
    }

    public void setApproxNumberOfResults(long approxNumberOfResults) {
        this.approxNumberOfResults = approxNumberOfResults;
    }

    public void setAllHitsAdded(boolean allHitsAdded) {
        this.allHitsAdded = allHitsAdded;
    }
    
}
