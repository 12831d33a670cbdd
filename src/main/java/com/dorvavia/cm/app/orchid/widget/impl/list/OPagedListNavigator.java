/*
 * Drives page-by-page navigation over a PagedListIterator: previous and next Ajax links plus a
 * page-links widget move the iterator and push the chosen page into listToUpdateOnNavigate, and
 * each link re-renders widgetToRenderOnNavigate. initSelf must run before newSearch, which hands
 * the iterator to the page links and shows page zero. The iterator object is stored, not copied,
 * so navigators given the same one move together. Rendering shows the controls only when there is
 * more than one page.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.app.orchid.widget.impl.Localizer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OAjaxLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OPagedListNavigator extends OWidgetBase { 
    
    /** When there are no pages of results, we can call
     * listToUpdateOnNavigate.updateList with this result. */
    private static final List EMPTY_RESULT = new ArrayList();

    private PagedListIterator pagedListIterator;

    private OPagedListNavigatorPageLinks navigatorPageLinks;

    private OAjaxLink nextLink;

    private OAjaxLink previousLink;
    
    private Localizer localizer = new Localizer();

    private List list;
    
    /** The widget to render each time the user navigates to another page. */
    private final OWidget widgetToRenderOnNavigate;

    /** The list to updateList with the new page each time the user navigates. */
    private final OList listToUpdateOnNavigate;

    
    public OPagedListNavigator(OWidget widgetToRenderOnNavigate,
            OList listToUpdateOnNavigate) {
        this.widgetToRenderOnNavigate = widgetToRenderOnNavigate;
        this.listToUpdateOnNavigate = listToUpdateOnNavigate;
    }
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        
        addAndInitNextLink(oc);
        addAndInitPreviousLink(oc);
        addAndInitResultPageLinks(oc);
    }
    
    /**
     * Requires initSelf to have run, since it uses navigatorPageLinks.
     */
    public void newSearch(OrchidContext oc, List list, PagedListIterator pagedListIterator) throws OrchidException {
        this.list = list;
        this.pagedListIterator = pagedListIterator;
        OPagedListNavigatorPageLinks pageLinks = navigatorPageLinks;
        
        pageLinks.setPagedListIterator(pagedListIterator);
        
        firstPage(oc);
    }

    /**
     * Page zero is missing when the result has no pages, for example an empty list; the list
     * widget is then given the shared empty list.
     */
    public void firstPage(OrchidContext oc) throws OrchidException {
        List list;
        
        if (pagedListIterator.hasPageIndex(0)) {
            list = pagedListIterator.iterateToPageIndex(0);
        } else {
            list = EMPTY_RESULT;
        }
        
        listToUpdateOnNavigate.updateList(oc, list);        
    }
    
    /**
     * Does nothing at the last page; like previousPage it needs newSearch to have set the
     * iterator.
     */
    public void nextPage(OrchidContext oc) throws OrchidException {
        if (pagedListIterator.hasNextPage()) {
            List nextPage = pagedListIterator.nextPageItems();
            listToUpdateOnNavigate.updateList(oc, nextPage);
        }
    }
    
    public void previousPage(OrchidContext oc) throws OrchidException {
        if (pagedListIterator.hasPreviousPage()) {
            List previousPage = pagedListIterator.previousPageItems();
            listToUpdateOnNavigate.updateList(oc, previousPage);
        }
    }

    
    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        if (pagedListIterator != null) {
            pagedListIterator.hasNextPage();
        }
    }

    /**
     * With zero or one page nothing is printed. Previous and next appear only when the iterator
     * can move that way, and an ellipsis before next marks a LazyList that is not yet complete.
     */
    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        if (pagedListIterator != null && pagedListIterator.getNumberOfPages() > 1) {
            Device device = oc.getDevice();
            
            device.println("<div class=\"resultListNavigator\">");
            
            if (pagedListIterator.hasPreviousPage()) {
                previousLink.render(oc);
            }                    
            
            navigatorPageLinks.render(oc);
            
            if (list instanceof LazyList) {
                LazyList lazyList = (LazyList) list;

                if (!lazyList.isComplete()) {
                    device.print("... ");
                }
            }
            
            if (pagedListIterator.hasNextPage()) {
                nextLink.render(oc);
            }
            
            device.println("</div>");
        }
    }

    /**
     * The anonymous link calls back into this navigator on click, and setUpdateWidgetOnClick names
     * the widget to redraw on that click.
     */
    void addAndInitNextLink(OrchidContext oc) throws OrchidException {
        nextLink = new OAjaxLink() {
            public void onClick(OrchidContext oc, ClickEvent clickEvent) throws OrchidException {
                OPagedListNavigator.this.nextPage(oc);
            }
        };
    
        nextLink.setUpdateWidgetOnClick(widgetToRenderOnNavigate);
    
        nextLink.setLabel(localizer.localize(oc, "search.Next"));
    
        nextLink.setStylesheetClass("nextPage");
        
        addAndInitChild(oc, nextLink);
    }

    /**
     * Mirrors addAndInitNextLink, moving back one page and using its own label and style class.
     */
    void addAndInitPreviousLink(OrchidContext oc) throws OrchidException {
        previousLink = new OAjaxLink() {
            public void onClick(OrchidContext oc, ClickEvent clickEvent) throws OrchidException {
                OPagedListNavigator.this.previousPage(oc);
            }
        };
    
        previousLink.setUpdateWidgetOnClick(widgetToRenderOnNavigate);
    
        previousLink.setLabel(localizer.localize(oc, "search.Previous"));
    
        previousLink.setStylesheetClass("previousPage");
    
        addAndInitChild(oc, previousLink);
    }

    /**
     * The page links receive the same render target and list, and get their iterator later from
     * newSearch.
     */
    void addAndInitResultPageLinks(OrchidContext oc) throws OrchidException {
        navigatorPageLinks = new OPagedListNavigatorPageLinks(widgetToRenderOnNavigate, listToUpdateOnNavigate);
        addAndInitChild(oc, navigatorPageLinks);
    }

}
