/*
 * Builds and renders one navigation entry for each page of a PagedListIterator. Every page except
 * the current one gets a numbered OAjaxLink, and the current page is shown as plain text styled
 * "selectedPage". The iterator must be set through setPagedListIterator before updateSelf runs.
 * updateSelf discards the previous entries as children, generates new ones from the iterator's
 * current page index, and adds and inits them as children. localRender then renders the stored
 * entries in order, and clicking a link moves the iterator to that page and hands the page's items
 * to the OList given at construction.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OAjaxLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OPagedListNavigatorPageLinks extends OWidgetBase
{
    /**
     * Set from outside through setPagedListIterator; while it is null, updateSelf does nothing and
     * the existing entries stay as they are.
     */
    private PagedListIterator pagedListIterator;
    /**
     * Entries from the last update, in page order; each update replaces this list with a new one,
     * and localRender reads it.
     */
    private List pageLinkWidgets = new ArrayList();

    private final OWidget widgetToRenderOnNavigate;
    private final OList listToUpdateOnNavigate;

    public OPagedListNavigatorPageLinks(
            OWidget widgetToRenderOnNavigate, OList listToUpdateOnNavigate)
    {
        this.widgetToRenderOnNavigate = widgetToRenderOnNavigate;
        this.listToUpdateOnNavigate = listToUpdateOnNavigate;
    }

    public void updateSelf(OrchidContext oc) throws OrchidException
    {
        addAndInitPageLinks(oc);
    }

    protected List generateLinks(OrchidContext oc,
            PagedListIterator pagedListIterator, int selectedPageIndex)
            throws OrchidException
    {
        List links = new ArrayList();

        int numberOfpages = pagedListIterator.getNumberOfPages();
        // Page indexes run from 0 to getNumberOfPages() - 1; with 3 pages and selectedPageIndex 1
        // this yields a link labelled 1, the plain text 2 and a link labelled 3, while zero pages
        // gives an empty list.
        for (int currentPageIndex = 0; currentPageIndex < numberOfpages; currentPageIndex++)
        {
            OWidget linkWidget = createWidget(
                    oc, selectedPageIndex, currentPageIndex);
            links.add(linkWidget);
        }
        return links;
    }

    public void localRender(OrchidContext oc) throws IOException,
            OrchidException
    {
        for (Iterator it = getCurrentPageLinks().iterator(); it.hasNext();)
        {
            OWidget pageItem = (OWidget) it.next();
            pageItem.render(oc);
        }
    }

    private OWidget createWidget(OrchidContext oc, int selectedIndex,
            int currentIndex) throws OrchidException
    {
        OWidget linkWidget;
        // A selectedIndex outside the page range, such as the -1 that PagedListIteratorImpl starts
        // with, makes every entry a link.
        if (currentIndex != selectedIndex)
        {
            linkWidget = createAndInitPageLink(oc, currentIndex);
        }
        else
        {
            linkWidget = createAndInitSelectedPage(oc, currentIndex);
        }
        return linkWidget;
    }

    OAjaxLink createPageLink(OrchidContext oc, final int pageIndex)
    {
        OAjaxLink pageLink = new OAjaxLink() {
            @Override
            public void onClick(OrchidContext oc, ClickEvent clickEvent) throws OrchidException
            {
                // Looked up when the link is clicked, so the link uses whichever iterator is set
                // at that moment rather than the one present when it was created.
                PagedListIterator pagedListIterator = getPagedListIterator();
                // Makes pageIndex the iterator's current page; if the iterator reports no such
                // page it throws NoSuchElementException, and the list below is not updated.
                List list = pagedListIterator.iterateToPageIndex(pageIndex);
                listToUpdateOnNavigate.updateList(oc, list);
            }
        };
        // The given widget is the one this link updates when clicked, which lets the caller choose
        // what is redrawn after navigation.
        pageLink.setUpdateWidgetOnClick(widgetToRenderOnNavigate);
        return pageLink;
    }

    OAjaxLink createAndInitPageLink(OrchidContext oc, int pageIndex)
            throws OrchidException
    {
        OAjaxLink pageLink = createPageLink(oc, pageIndex);
        // now do the presentation for the page link
        pageLink.setLabel((Integer.toString(pageIndex + 1)));
        return pageLink;
    }

    OTextOutput createAndInitSelectedPage(OrchidContext oc, int pageIndex)
            throws OrchidException
    {
        OTextOutput selectedPage = new OTextOutput();
        selectedPage.setText(Integer.toString(pageIndex + 1));
        selectedPage.setStylesheetClass("selectedPage");
        return selectedPage;
    }

    PagedListIterator getPagedListIterator()
    {
        return pagedListIterator;
    }

    void setPagedListIterator(PagedListIterator pagedListIterator)
    {
        this.pagedListIterator = pagedListIterator;
    }

    void clearChildrenFromList(List widgets)
    {
        if (widgets != null)
        {
            // kill all the old page links
            for (Iterator it = widgets.iterator(); it.hasNext();)
            {
                OWidget widgetItem = (OWidget) it.next();
                // Each old entry is detached as a child before the list itself is emptied in
                // place.
                discardChild(widgetItem);
            }
            widgets.clear();
        }
    }

    List getCurrentPageLinks()
    {
        return pageLinkWidgets;
    }

    void addAndInitChildrenFromList(OrchidContext oc, List widgets)
            throws OrchidException
    {
        if (widgets != null)
        {
            // add all the page links
            for (Iterator it = widgets.iterator(); it.hasNext();)
            {
                OWidget widgetItem = (OWidget) it.next();
                addAndInitChild(oc, widgetItem);
            }
        }
    }

    void addAndInitPageLinks(OrchidContext oc) throws OrchidException
    {
        PagedListIterator pagedListIterator = getPagedListIterator();
        if (pagedListIterator != null)
        {
            // try to clear the list from children that will be added in the
            // next step this list holds the current page links
            List widgets = getCurrentPageLinks();
            clearChildrenFromList(widgets);

            // generate links
            int currentResultIndex = pagedListIterator.getCurrentPageIndex();
            widgets = generateLinks(oc, pagedListIterator, currentResultIndex);

            // add and init children this will also set the page links as
            // children to this widget
            addAndInitChildrenFromList(oc, widgets);

            // finally, update the current page links reference to point at
            // the generated page links
            pageLinkWidgets = widgets;
        }
    }
}
