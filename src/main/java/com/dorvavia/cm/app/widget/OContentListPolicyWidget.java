/*
 * Keeps its entry widgets in step with the policy's content list by recording, at each build, the
 * list object and its referred ids, plus a dirty flag that the move, add, set and remove callbacks
 * raise on success. initSelf reads the display parameters and builds once; preRender compares the
 * recorded state with the policy and rebuilds when any part differs. localRender writes one
 * striped div per built entry. The entry widgets get this object as their container, and the show
 * methods and isEditable tell them which controls to draw.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.ContentListEntryButtons;
import com.dorvavia.cm.app.util.ContentItemFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows and edits the content list of a {@link ContentListAware} policy, one entry widget per
 * entry (see {@link ContentItemFactory}). Changes go straight into the policy's list; the entry
 * widgets are rebuilt before the next render. Parameters: sortable, showActionButtons,
 * showActionButtonsInViewMode, showActionMenu, showCopyButton, showCheckboxes, itemContextName.
 */
@PublicApi
public class OContentListPolicyWidget extends OFieldPolicyWidget
    implements ContentListEntryContainer, Editor, Viewer
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Defaults to true, and initSelf uses this field as the parameter default, so a setSortable
     * call before initSelf changes that default.
     */
    private boolean sortable = true;
    private boolean showActionButtons;
    private boolean showActionButtonsInViewMode;
    private boolean showPopupMenu;
    private boolean showCopyButton;
    private boolean showCheckbox;
    /**
     * Context name passed to ContentItemFactory for each entry widget; falls back to the session's
     * context name.
     */
    private String itemContextName;

    /** The entry widgets, by list index; null where an entry could not get one. */
    private List<ContentListEntryWidget> entryWidgets = new ArrayList<ContentListEntryWidget>();
    /** The list the entry widgets were built from, and whether it changed since. */
    private ContentList builtFrom;
    /**
     * Starts true so a preRender before any build still builds the entry widgets.
     */
    private boolean entriesChanged = true;
    /** The referred ids of the list the entry widgets were built from. */
    private List<ContentId> builtIds = new ArrayList<ContentId>();

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // Each flag falls back to a fixed default when the policy lacks the parameter; sortable
        // alone takes its default from the field.
        sortable = PolicyUtil.getParameterAsBoolean("sortable", sortable, getPolicy());
        showActionButtons = PolicyUtil.getParameterAsBoolean("showActionButtons", true, getPolicy());
        showActionButtonsInViewMode =
            PolicyUtil.getParameterAsBoolean("showActionButtonsInViewMode", false, getPolicy());
        showPopupMenu = PolicyUtil.getParameterAsBoolean("showActionMenu", true, getPolicy());
        showCopyButton = PolicyUtil.getParameterAsBoolean("showCopyButton", true, getPolicy());
        showCheckbox = PolicyUtil.getParameterAsBoolean("showCheckboxes", false, getPolicy());
        // Reads the content session, so it must already be set when initSelf runs.
        itemContextName = PolicyUtil.getParameter("itemContextName",
            getContentSession().getContextName(), getPolicy());

        // Builds now, so the first render has entries even when preRender then finds nothing
        // changed.
        initEntries(oc);
    }

    /**
     * Rebuilds the entry widgets when the list was changed through this container, when the
     * policy now hands out another list, or when its entries were changed in the policy (e.g. by
     * another widget's event).
     */
    @Override
    public void preRender(OrchidContext oc) throws OrchidException
    {
        // Example: after another widget adds an entry to the same list object, builtFrom still
        // matches but the id lists differ in length, so the widgets are rebuilt. The id check
        // reads every entry on each render.
        if (entriesChanged || builtFrom != getContentList() || !builtIds.equals(getReferredIds())) {
            initEntries(oc);
        }
        super.preRender(oc);
    }

    private void initEntries(OrchidContext oc) throws OrchidException
    {
        // Old widgets are discarded as children before new ones are created, so no stale entry
        // stays attached.
        for (ContentListEntryWidget entryWidget : entryWidgets) {
            discardChild(entryWidget);
        }
        entryWidgets.clear();

        ContentList contentList = getContentList();
        // The snapshot is taken before the null check, so a null list is recorded too and
        // preRender does not rebuild it on every render.
        builtFrom = contentList;
        builtIds = getReferredIds();
        entriesChanged = false;

        if (contentList == null) {
            return;
        }

        for (int i = 0; i < contentList.size(); i++) {
            ContentListEntryWidget entryWidget = null;
            try {
                ContentReference entry = contentList.getEntry(i);
                entryWidget = ContentItemFactory.getContentListEntryWidget(
                    entry.getReferredContentId(), itemContextName,
                    getContentSession().getPolicyCMServer());
                entryWidget.setContentListEntryContainer(this);
                // Index i is the entry's position in the content list, the same kind of index
                // moveEntry, setEntry and removeEntry take.
                entryWidget.setIndex(i);
                // Only policy widgets take a content session; other entry widget types get none.
                if (entryWidget instanceof OPolicyWidget) {
                    ((OPolicyWidget) entryWidget).setContentSession(getContentSession());
                }
                addAndInitChild(oc, entryWidget);
            } catch (CMException e) {
                // An entry whose content cannot be read is left out; the other indexes stay.
                LOG.log(Level.WARNING, "Could not create widget for content list entry " + i
                    + " of " + getPolicy().getContentId(), e);
                entryWidget = null;
            }
            // Added whether or not creation failed, so after a build entryWidgets.size() equals
            // contentList.size().
            entryWidgets.add(entryWidget);
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        // Empty means a null list or one with no entries; a list whose entries all failed has null
        // slots, is not empty, and renders an empty outer div.
        if (entryWidgets.isEmpty()) {
            device.print("<div class='toc'>");
            device.printLocalized("cm.msg.TocEmpty");
            device.println("</div>");
            return;
        }

        device.println("<div id='tocdiv" + getCompoundId() + "' class='toc'>");
        for (int i = 0; i < entryWidgets.size(); i++) {
            ContentListEntryWidget entryWidget = entryWidgets.get(i);
            if (entryWidget == null) {
                continue;
            }
            // Striping follows the list index, not a count of rendered rows, so with index 1
            // skipped, indexes 0 and 2 both get 'even'. The listindex attribute carries the
            // entry's position in the content list.
            device.println("<div class='" + (i % 2 == 0 ? "even" : "odd")
                + "' dorvavia:listindex='" + i + "'>");
            entryWidget.render(oc);
            device.println("</div>");
        }
        device.println("</div>");
    }

    /**
     * Read only by showMoveButtons; a call after initSelf overrides the policy parameter.
     */
    public void setSortable(boolean sortable)
    {
        this.sortable = sortable;
    }

    /**
     * True in edit mode when the list can be written.
     */
    public boolean isEditable()
    {
        ContentList contentList = getContentList();
        // A null session, a mode other than EDIT_MODE, an unreadable list or a read-only list each
        // give false.
        return getContentSession() != null
            && getContentSession().getMode() == ContentSession.EDIT_MODE
            && contentList != null && !contentList.isReadOnly();
    }

    /**
     * Reads the referred id of every entry in list order; a null list gives an empty list,
     * matching the builtIds of a null build.
     */
    private List<ContentId> getReferredIds() throws OrchidException
    {
        List<ContentId> ids = new ArrayList<ContentId>();
        ContentList contentList = getContentList();
        try {
            for (int i = 0; contentList != null && i < contentList.size(); i++) {
                ids.add(contentList.getEntry(i).getReferredContentId());
            }
        } catch (CMException e) {
            // A read failure is passed on as an OrchidException, which stops preRender.
            throw new OrchidException(e);
        }
        return ids;
    }

    /**
     * The policy's current list, or null when it cannot be read.
     */
    public ContentList getContentList()
    {
        try {
            return ((ContentListAware) getPolicy()).getContentList();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not read content list of " + getPolicy().getContentId(), e);
            // Callers treat null as no list: getNumberOfEntries gives 0 and initEntries builds no
            // entries.
            return null;
        }
    }

    public int getNumberOfEntries()
    {
        ContentList contentList = getContentList();
        return contentList != null ? contentList.size() : 0;
    }

    public ContentListEntryButtons getContentListEntryButtons(ContentListEntryWidget widget)
    {
        // A new buttons object each call, with editability checked at that moment.
        return new ContentListEntryButtons(widget, this, isEditable());
    }

    public boolean showMoveButtons()
    {
        // Move buttons follow the sortable setting.
        return sortable;
    }

    public boolean showActionButtons()
    {
        return showActionButtons;
    }

    public boolean showActionButtonsInViewMode()
    {
        return showActionButtonsInViewMode;
    }

    public boolean showPopupMenu()
    {
        return showPopupMenu;
    }

    public boolean showCopyButton()
    {
        return showCopyButton;
    }

    public boolean showCheckbox()
    {
        return showCheckbox;
    }

    public void moveEntry(int fromIndex, int toIndex)
    {
        try {
            getContentList().move(fromIndex, toIndex);
            // Set only after the move succeeds; a failed move is logged and the widgets stay as
            // built.
            entriesChanged = true;
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not move content list entry " + fromIndex + " to " + toIndex, e);
        }
    }

    public void addEntry(ContentReference cr, int toIndex)
    {
        try {
            // Inserts the reference at toIndex; on failure only a warning is logged and no rebuild
            // is flagged.
            getContentList().add(toIndex, cr);
            entriesChanged = true;
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not add " + cr + " to content list at " + toIndex, e);
        }
    }

    public void setEntry(ContentReference cr, int toIndex)
    {
        try {
            // Replaces the entry at toIndex; failures are logged the same way as in addEntry.
            getContentList().setEntry(toIndex, cr);
            entriesChanged = true;
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not set " + cr + " in content list at " + toIndex, e);
        }
    }

    public void removeEntry(int index)
    {
        getContentList().remove(index);
        // The rebuild renumbers the entries after the removed one, since each widget's index is
        // set only at build time.
        entriesChanged = true;
    }
}
