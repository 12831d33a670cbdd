package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.model.impl.ContentListModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentListModelBase;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OSubmitHidden;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Paged list of OContentListItem built from a ContentListModelBase, with previous/next buttons and
 * a page dropdown. Pages are zero-based internally and shown one-based.
 */
public class OContentListTable extends OExtendedWidgetBase {

    private static String CLASS = OContentListTable.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Rebuilt from checked items in postDecode and cleared whenever updateList replaces the items.
     */
    private List selectedContentIds;

    private ContentListItemConfigurator listItemConfigurator;

    /**
     * Total number of items in the related content list.
     */
    private int noOfItems = 0;

    /**
     * Derived from the model in updateList; stays 0 until then.
     */
    private int noOfPages = 0;

    /**
     * Page size taken from the model in updateList.
     */
    private int limit = 0;

    /**
     * We have two buttons, one that goes to the next page and one that goes to
     * the previous page.
     */
    private OSubmitButton nextButton;

    private OSubmitButton prevButton;

    /**
     * We have a dropdown menu, where we can choose which page should be
     * displayed.
     */
    private OPageSelect pageSelect;

    /**
     * A list of all items managed by this list.
     */
    private List items;

    /**
     * This constructor is equivalent to {@link #OContentListTable(ContentListItemConfigurator)} with
     * <code>null</code> as parameter.
     */
    public OContentListTable() {
        this(null);
    }

    /**
     * Construct a new OContentListTable.
     * 
     * @param contentInfoRendererConfigurator
     *            an optional configurator that can manipulate each item of the
     *            list.
     */
    public OContentListTable(
            ContentListItemConfigurator contentInfoRendererConfigurator) {
        super();
        this.selectedContentIds = new ArrayList();
        this.listItemConfigurator = contentInfoRendererConfigurator;
    }

    /**
     * Initializes the list, by creating the nescessary children.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        this.items = new ArrayList();
        this.pageSelect = new OPageSelect();
        addAndInitChild(oc, pageSelect);
        pageSelect.setPage(0);
        this.nextButton = new OSubmitButton();
        nextButton.setLabel(LocaleUtil.format("cm.label.Next", oc
                .getMessageBundle()));
        this.addAndInitChild(oc, nextButton);
        nextButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext orchidContext, OrchidEvent e) {
                // Moves forward one page, capped at noOfPages, then reloads the items for the new
                // page.
                pageSelect.setPage(Math.min(noOfPages, pageSelect.getPage() + 1));
                updateList(orchidContext);
            }
        });
        this.prevButton = new OSubmitButton();
        prevButton.setLabel(LocaleUtil.format("cm.label.Previous", oc
                .getMessageBundle()));
        addAndInitChild(oc, prevButton);
        prevButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext orchidContext, OrchidEvent e) {
                // Moves back one page, never below 0.
                pageSelect.setPage(Math.max(0, pageSelect.getPage() - 1));
                updateList(orchidContext);
            }
        });
    }

    /**
     * Update the list model of this list.
     */
    public void setListModel(ContentListModel model) {
        setModel(model);
    }

    /**
     * Get the list model of this list.
     */
    public ContentListModel getListModel() {
        OrchidModel listModel = getModel();
        if (listModel instanceof ContentListModel) {
            return (ContentListModel) listModel;
        } else {
            return null;
        }
    }

    /**
     * Collects the ids of checked items in display order. It depends on the items created by the
     * last updateList.
     */
    public void postDecode(OrchidContext oc) throws OrchidException {
        selectedContentIds.clear();
        Iterator itemIter = items.iterator();
        while (itemIter.hasNext()) {
            OContentListItem item = (OContentListItem) itemIter.next();
            if (item.isChecked()) {
                ContentId checkedId = item.getContentId();
                selectedContentIds.add(checkedId);
            }
        }
    }

    public void updateList(OrchidContext oc) {
        // The model must be a ContentListModelBase or absent; any other ContentListModel type
        // fails this cast.
        ContentListModelBase listModel = (ContentListModelBase) getListModel();

        // Without a model the current items, counts and buttons are left unchanged.
        if (listModel != null) {
            // Discard all "old" items.
            Iterator itemIter = items.iterator();
            while (itemIter.hasNext()) {
                OContentListItem item = (OContentListItem) itemIter.next();
                // Discarded so old items no longer take part as children once replaced.
                discardChild(item);
            }
            items.clear();
            // Cleared because the selected ids referred to items that are now gone.
            selectedContentIds.clear();

            int page = pageSelect.getPage();
            List contentDataList = listModel.getContentList(page);
            noOfItems = listModel.getTotalNoOfContentIds();
            noOfPages = listModel.getTotalNoOfPages(noOfItems);
            // if there was fewer items, we need to set the page select to the
            // first option.
            if (page >= noOfPages) {
                pageSelect.setPage(0);
                page = pageSelect.getPage();
                contentDataList = listModel.getContentList(page);
                noOfItems = listModel.getTotalNoOfContentIds();
                noOfPages = listModel.getTotalNoOfPages(noOfItems);
            }
            limit = listModel.getPageLimit();

            // Update the options of the page select
            pageSelect.updateOptions();

            // Enable/Disable the next/previous buttons if needed.
            if (page > 0) {
                prevButton.setEnabled(true);
            } else {
                prevButton.setEnabled(false);
            }
            // Next is enabled while items remain after this page, e.g. 45 items with limit 20
            // enables it on pages 0 and 1.
            if ((page + 1) * limit < noOfItems) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }

            Iterator iter = contentDataList.iterator();
            while (iter.hasNext()) {
                // A failing entry is logged and skipped so the rest still load. If the
                // configurator throws, the item has already been added and stays in the list.
                try {
                    ContentInfo contentInfo = (ContentInfo) iter.next();
                    OContentListItem item = new OContentListItem();
                    item.setContentInfo(contentInfo);
                    addAndInitChild(oc, item);
                    // Add the item to the item list.
                    items.add(item);
                    // Runs after init, so the configurator sees a fully built item.
                    if (listItemConfigurator != null) {
                        listItemConfigurator.configure(oc, item);
                    }
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "update",
                            "Could not configure ContentData", e);
                }
            }
        }
    }

    /**
     * Returns an empty array when nothing is selected.
     */
    public ContentId[] getSelectedContentIds() {
        return (ContentId[]) selectedContentIds.toArray(new ContentId[0]);
    }

    /**
     * Renders the number of found objects, the paging controls and the items.
     */
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {

        Device device = oc.getDevice();

        device.println("<div class='result'>");
        device.printLocalized("cm.msg.FoundNContentObjectsAccordingToYourCriteria",
                new String[]{"" + noOfItems});
        device.println("<br />");

        // Paging controls appear only when there is more than one page.
        if (noOfPages > 1) {
            device
                    .printLocalized(
                            "cm.msg.ShowingPageXOfYwithZ",
                            new String[]{"" + (pageSelect.getPage() + 1),
                                    "" + noOfPages, "" + limit});
            device.println("<br />");
            prevButton.render(oc);
            nextButton.render(oc);
            device.printLocalized("cm.msg.GoDirectlyToPage");
            pageSelect.render(oc);
        }

        Iterator itemIter = items.iterator();
        int i = 0;
        while (itemIter.hasNext()) {
            String rowClass;
            // Rows alternate in style, starting with "even" for the first row.
            if (i % 2 == 0) {
                rowClass = "even";
            } else {
                rowClass = "odd";
            }

            OContentListItem item = (OContentListItem) itemIter.next();

            device.println("<div class='" + rowClass + "'>");
            item.render(oc);
            device.println("</div>");
            i++;
        }

        device.println("</div>");
    }

    /**
     * A dropdown select for choosing the page, with a hidden widget that
     * submits when the selection changes.
     */
    class OPageSelect extends OWidgetBase {

        private OSelect select;

        private OSubmitHidden submitHidden;

        public void initSelf(OrchidContext oc) throws OrchidException {
            submitHidden = new OSubmitHidden();
            // Changing the dropdown submits through this hidden widget, and the list reloads for
            // the newly selected page.
            submitHidden.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext orchidContext,
                        OrchidEvent e) {
                    updateList(orchidContext);
                }

            });
            addAndInitChild(oc, submitHidden);

            select = new OSelect();
            addAndInitChild(oc, select);
            // Binds the dropdown's change to the hidden widget's submit function.
            select.setOnChange(submitHidden.getJSEventFunction());
        }

        /**
         * Updates the options from the value of OContentListTable.noOfPages
         * and the currently selected page.
         */
        public void updateOptions() {
            updateOptions(getPage());
        }

        /**
         * Update the options available in the dropdown to contain the pages
         * around the given page, limited by the number of pages of the
         * ContentListTable.
         * 
         * @param newPage
         *            the page to select
         */
        public void updateOptions(int newPage) {
            // Shows a window of pages around newPage. For example, newPage 10 with 30 pages gives
            // values 2..17 with labels 3..18: 8 before and 7 after, since the maximum is
            // exclusive.
            int actualMin = Math.max(0, newPage - 8);
            int actualMax = Math.min(noOfPages, newPage + 8);
            select.clearOptions();
            for (int i = actualMin; i < actualMax; i++) {
                // The label is one-based for display; the value is the zero-based page index.
                select.addOption("" + (i + 1), "" + i);
            }
            // Reselects the page after the options were cleared and rebuilt.
            setPage(newPage);
        }

        public void setPage(int page) {
            select.setSelectedValue("" + page);
        }

        public int getPage() {
            try {
                // A missing or unparsable selection counts as the first page.
                return Integer.parseInt(select.getSelectedValue());
            } catch (Exception e) {
                return 0;
            }
        }

    }

}
