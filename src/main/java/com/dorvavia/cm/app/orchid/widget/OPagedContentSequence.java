/*
 * Shows one page of a content sequence at a time, with Previous/Next buttons and a page dropdown.
 * The page index lives only in the selected value of the inner OPageSelect. The buttons and the
 * dropdown change that value and then call updateList, which fetches a slice of ContentIds from
 * the ContentSequenceModel. Each id is checked for READ permission, turned into a child widget by
 * the ItemFactory, and later drawn by localRender. postDecode collects the ids of checked
 * Selectable items from the current page. initSelf must run before updateList or localRender,
 * because it creates the child widgets both of them use.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.orchid.model.impl.CMModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListItem;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OSubmitHidden;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OPagedContentSequence
    extends OWidgetBase implements JSClipboardClient, JSWidget
{
    private static String            CLASS             = OPagedContentSequence.class.getName();
    private static Logger            logger            = Logger.getLogger(CLASS);

    private ContentSequenceModel     sequenceModel;
    private List<ContentId> selectedContentIds;
    private ItemFactory              itemFactory;
    private CMModel                  cmModel;

    /**
     * Total number of ids reported by the model for the whole sequence, not just this page; it is
     * set to 0 when the model returns no result.
     */
    private int                      noOfItems         = 0;
    /**
     * Counts every id read from the current slice, including ones hidden for lack of permission,
     * ones that produced no widget and ones that threw, so it can be larger than items.size().
     */
    private int                      currentResultSize = 0;
    /**
     * Number of ids on the current page skipped because the READ permission check returned false.
     */
    private int                      hidden            = 0;
    private int                      noOfPages         = 0;
    /**
     * Items per slice. It must be positive, because getTotalNoOfPages divides by it.
     */
    private int                      pageLimit         = 20;
    private OSubmitButton            nextButton;
    private OSubmitButton            prevButton;
    private OPageSelect              pageSelect;
    private JSButton                 copyButton;
    private OJavaScript              initJSWidget;
    private List<OWidget>            items;
    /**
     * A message key rather than display text, and it is read only when initSelf creates the copy
     * button.
     */
    private String                   copyButtonToolTip = "cm.label.CopyCheckedItems";
    private boolean                  showCopyButton    = false;

    private boolean                  showNoOfItems     = true;

    /**
     * Create a new instance.
     */
    public OPagedContentSequence() {
        // Created here rather than in initSelf so that getSelectedContentIds works even before the
        // widget is initialised.
        this.selectedContentIds = new ArrayList<ContentId>();
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        this.items = new ArrayList<OWidget>();

        this.cmModel = new CMModel();
        this.cmModel.init(oc);

        this.pageSelect = new OPageSelect();
        this.addAndInitChild(oc, this.pageSelect);
        // Pages are 0-based, and the index is stored as the select's string value.
        this.pageSelect.setPage(0);

        this.nextButton = new OSubmitButton();
        this.nextButton.setLabel(LocaleUtil.format("cm.label.Next", oc.getMessageBundle()));
        this.addAndInitChild(oc, this.nextButton);
        this.nextButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e) {
                // The upper bound is noOfPages, not the last index, and updateList sends any page
                // at or past noOfPages back to page 0.
                pageSelect.setPage(Math.min(noOfPages, pageSelect.getPage() + 1));
                updateList(oc);
            }
        });

        this.prevButton = new OSubmitButton();
        this.prevButton.setLabel(LocaleUtil.format("cm.label.Previous", oc.getMessageBundle()));
        this.addAndInitChild(oc, this.prevButton);
        this.prevButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e) {
                pageSelect.setPage(Math.max(0, pageSelect.getPage() - 1));
                updateList(oc);
            }
        });

        this.copyButton = JSWidgetUtil.createCopyButton(oc, getCopyButtonTooltip());
        this.copyButton.setFieldWidget(this);
        this.addAndInitChild(oc, this.copyButton);
        this.initJSWidget = new OJavaScript();
        // The script is filled in later by postInit from getInitScript.
        this.initJSWidget.setIsDeferred(true);
        this.addAndInitChild(oc, this.initJSWidget);
    }

    @Override
    public void postInit(OrchidContext oc) throws OrchidException {
        // initJSWidget exists only once initSelf has run.
        if (this.initJSWidget != null) {
            this.initJSWidget.setScript(this.getInitScript());
        }
    }

    public void setItemFactory(ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
    }

    /**
     * Sets the model in the form of a sequence model.
     * @param model ContentSequenceModel
     */
    public void setSequenceModel(ContentSequenceModel model) {
        this.sequenceModel = model;
    }

    public ContentSequenceModel getSequenceModel() {
        return this.sequenceModel;
    }

    /**
     * Returns the object ids of all items that have been selected.
     * @return ContentId[] The object ids of all selected objects.
     */
    public ContentId[] getSelectedContentIds() {
        // Returns a new array of the ids gathered by the last postDecode or updateList; it is
        // empty when nothing is checked.
        return selectedContentIds.toArray(new ContentId[0]);
    }

    public void setPageLimit(int pageLimit)
    {
        this.pageLimit = pageLimit;
    }

    public int getPageLimit()
    {
        return this.pageLimit;
    }

    @Override
    public void postDecode(OrchidContext oc) throws OrchidException
    {
        // Finds which items are to be selected for processing by checking values of the check boxes.

        this.selectedContentIds.clear();
        // The list is cleared first so ids from an earlier request never carry over. Only
        // Selectable items with a non-null id are counted.
        for (Iterator<OWidget> itemIter = this.items.iterator(); itemIter.hasNext();)
        {
            OWidget item = itemIter.next();
            if (item instanceof Selectable && ((Selectable)item).isSelected())
            {
                ContentId selectedId = ((Selectable)item).getContentId();
                if (selectedId != null)
                {
                    this.selectedContentIds.add(selectedId);
                }
            }
        }
    }

    public void updateList(OrchidContext oc) {
        updateList(oc, false);
    }

    /**
     * When reset is true, the list goes back to the first page before the slice is fetched.
     */
    public void updateList(OrchidContext oc, boolean reset) {

        // With no model set, nothing changes, and the old items and counters stay as they were.
        if (this.sequenceModel != null) {

            // Remove old list items.

            for (Iterator<OWidget> itemIter = this.items.iterator(); itemIter.hasNext();) {
                OWidget item = itemIter.next();
                // Old items are discarded as children before the list is cleared, and the
                // selection is dropped with them because it referred to those items.
                this.discardChild(item);
            }

            this.items.clear();
            this.selectedContentIds.clear();

            if (reset) {
                pageSelect.setPage(0);
            }

            int page = pageSelect.getPage();

            // The offset is page * pageLimit; for example, page 2 with limit 20 asks for 20 ids
            // starting at offset 40, which render shows as items 41 to 60.
            ContentSequenceModel.Result l = this.sequenceModel.getSequenceSlice(pageLimit, getOffset(page, pageLimit));

            // With no result, both buttons are disabled and noOfItems is 0, so localRender prints
            // the nothing-found message.
            if(l == null) {
                this.prevButton.setEnabled(false);
                this.nextButton.setEnabled(false);
                this.noOfItems = 0;
                return;
            }

            Iterator<ContentId> sequence = l.getContentIds();

            this.noOfItems = l.getTotalSize();
            this.noOfPages = getTotalNoOfPages(this.noOfItems, pageLimit);

            // This happens when the stored page is beyond the sequence, for example after it
            // shrank. With 25 items and limit 20 there are 2 pages, so page 3 falls back to page 0
            // and the first slice is fetched again.
            if(page >= this.noOfPages) {
                pageSelect.setPage(0);
                page = pageSelect.getPage();

                l = this.sequenceModel.getSequenceSlice(pageLimit, getOffset(page, pageLimit));
                if(l == null) {
                    this.prevButton.setEnabled(false);
                    this.nextButton.setEnabled(false);
                    return;
                }
                sequence = l.getContentIds();
                this.noOfItems = l.getTotalSize();
                this.noOfPages = getTotalNoOfPages(this.noOfItems, pageLimit);
            }

            // The dropdown options are rebuilt around the page that is now current.
            pageSelect.updateOptions();

            if(page > 0) {
                this.prevButton.setEnabled(true);
            } else {
                this.prevButton.setEnabled(false);
            }

            // Next is enabled only before the last page; with 3 pages, pages 0 and 1 enable it and
            // page 2 does not.
            if(page < this.noOfPages - 1) {
                this.nextButton.setEnabled(true);
            } else {
                this.nextButton.setEnabled(false);
            }

            // The counters are per page, so they are reset before the new slice is walked.
            this.hidden = 0;
            this.currentResultSize = 0;

            // Add the new list items.

            while (sequence.hasNext())
            {
                try
                {
                    ContentId contentId = sequence.next();

                    boolean hasPermission = this.cmModel.getCMServer().checkPermission(contentId,
                                                         PermissionFactory.create("READ", contentId),
                                                         false);
                    if (hasPermission)
                    {
                        OWidget item = null;
                        if (this.itemFactory == null)
                        {
                            // The default factory is created once and kept in the field, because
                            // its constructor adds info builders to cmModel.
                            itemFactory = new DefaultListItemFactory();
                        }
                        item = this.itemFactory.createItem(oc, contentId);
                        // A null item is skipped, but the id still counts toward
                        // currentResultSize.
                        if (item != null)
                        {
                            this.addAndInitChild(oc, item);
                            this.items.add(item);
                        }
                    }
                    else
                    {
                        this.hidden++;
                    }
                } catch (Exception e) {
                    // A failure on one id is logged and the loop moves on to the next id.
                    logger.logp(Level.WARNING, CLASS, "update", "Could not configure ContentData", e);
                }
                this.currentResultSize++;
            }
        }
    }

    /**
     * Ceiling division: 45 items with limit 20 gives 2 pages plus 1 for the remainder of 5, so 3;
     * 40 gives exactly 2; 0 gives 0.
     */
    private int getTotalNoOfPages(int totalNoOfItems, int pageLimit) {
        int pages = totalNoOfItems / pageLimit;
        if(totalNoOfItems % pageLimit != 0) {
            pages += 1;
        }
        return pages;
    }

    private int getOffset(int page, int pageLimit) {
        return page * pageLimit;
    }

    public String getJSWidgetClassName() throws OrchidException {
        return "JSContentSequenceTable";
    }

    public String getFriendlyName() throws OrchidException {
        return null;
    }

    public String[] getJSScriptDependencies() {
        return null;
    }

    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    public String[] getInitParams() throws OrchidException {
        // The only init parameter is the compound id, which matches the id of the outer div
        // written by localRender.
        return new String[] { JSWidgetUtil.toJSString(getCompoundId()) };
    }

    public void setShowCopyButton(boolean val) {
        this.showCopyButton = val;
    }

    public boolean hasJSCopy() throws OrchidException {
        return this.showCopyButton;
    }

    public String getCopyButtonTooltip() {
        return this.copyButtonToolTip;
    }

    public boolean hasJSPaste() throws OrchidException {
        return false;
    }

    public void setCopyButtonToolTip(String tip) {
        this.copyButtonToolTip = tip;
    }

    public String getPasteButtonTooltip() {
        return null;
    }

    public JSButton getCopyButtonWidget() {
        return this.copyButton;
    }

    public JSButton getPasteButtonWidget() {
        return null;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.println("<div id='" + this.getCompoundId() + "' class='result'>");

        if (this.showCopyButton) {
            device.println("<div class='right'>");
            this.copyButton.render(oc);
            device.println("</div>");
        }

        this.initJSWidget.render(oc);

        // These are 1-based positions for the results message. With page 1, limit 20 and
        // currentResultSize 20, it shows 21 to 40, counting hidden ids too.
        int first = this.pageSelect.getPage() * this.pageLimit + 1;;
        int last = first + this.currentResultSize - 1;
        if (this.noOfItems > 0) {
            if(showNoOfItems) {
                device.printLocalized("cm.msg.ResultsXtoXofTotal",
                                      new String[] { "" + first,
                                                     "" + last,
                                                     "" + this.noOfItems });
            }

            // The hidden count is shown only when at least one item exists overall.
            if (this.hidden > 0) {
                device.println("<br />");
                device.printLocalized("cm.msg.NContentObjectsNotShown",
                                      new String[] { "" + this.hidden });
            }
        } else {
            device.printLocalized("cm.msg.FoundNothing");
        }

        int i = 0;
        for (Iterator<OWidget> itemIter = this.items.iterator();
            itemIter.hasNext();
            i++)
        {
            String rowClass;
            // Rows alternate starting with even at index 0.
            if (i%2==0)
                rowClass = "even";
            else
                rowClass = "odd";

            OWidget item = itemIter.next();
            device.println("<div class='"+rowClass+"'>");
            item.render(oc);
            device.println("</div>");
        }
        device.println("<br />");
        // The paging controls appear only when there is more than one page.
        if(this.noOfPages > 1) {
            this.prevButton.render(oc);
            this.nextButton.render(oc);
            device.printLocalized("cm.msg.GoDirectlyToPage");
            this.pageSelect.render(oc);
        }
        device.println("</div>");
    }

    /**
     * A page dropdown whose option values are 0-based page indexes and whose labels are 1-based
     * page numbers.
     */
    private class OPageSelect extends OWidgetBase {
        private OSelect select;
        private OSubmitHidden submitHidden;

        @Override
        public void initSelf(OrchidContext oc) throws OrchidException {
            submitHidden = new OSubmitHidden();
            submitHidden.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent e) {
                    // Changing the select fires the hidden submit through its JS event function,
                    // and this listener then rebuilds the list for the chosen page.
                    updateList(oc);
                }
            });
            this.addAndInitChild(oc, submitHidden);
            select = new OSelect();
            this.addAndInitChild(oc, select);
            select.setOnChange(submitHidden.getJSEventFunction());
        }

        public void updateOptions() {
            updateOptions(getPage());
        }

        public void updateOptions(int newPage) {
            // The dropdown offers a window of at most 16 pages, from newPage-8 up to newPage+7,
            // clipped to 0 and noOfPages. For newPage 10 with 30 pages, it lists indexes 2 to 17,
            // labelled 3 to 18.
            int actualMin = Math.max(0, newPage - 8);
            int actualMax = Math.min(noOfPages, newPage + 8);

            select.clearOptions();

            for(int i = actualMin; i < actualMax; i++) {
                select.addOption("" + (i + 1) , "" + i);
            }

            // The selection is applied again after the options are rebuilt.
            this.setPage(newPage);
        }

        public void setPage(int page) {
            select.setSelectedValue("" + page);
        }

        public int getPage() {
            try {
                // A missing or non-numeric selected value is read as page 0.
                return Integer.parseInt(select.getSelectedValue());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public boolean isShowNoOfItems() {
        return showNoOfItems;
    }

    public void setShowNoOfItems(boolean showNoOfItems) {
        this.showNoOfItems = showNoOfItems;
    }

    private class DefaultListItemFactory implements ItemFactory {
        public DefaultListItemFactory() {
            // Each construction adds another set of builders to the shared cmModel, which is why
            // updateList creates this factory only once.
            cmModel.addContentInfoBuilder(new ActionInfoBuilder());
            cmModel.addContentInfoBuilder(new ResourceInfoBuilder());
            cmModel.addContentInfoBuilder(new LocalizationInfoBuilder("language"));
        }

        public OWidget createItem(OrchidContext oc, ContentId contentId) {
            ContentInfo contentInfo = cmModel.getContentInfo(contentId);
            // A null ContentInfo gives a null item, which updateList skips.
            if (contentInfo != null) {
                OContentListItem item = new OContentListItem();
                item.setContentInfo(contentInfo);
                return item;
            }
            return null;
        }
    }

    /**
     * Builds the widget for one id; returning null leaves that id out of the page. Items that
     * implement Selectable take part in postDecode.
     */
    public interface ItemFactory {
        public OWidget createItem(OrchidContext oc, ContentId contentId);
    }
}
