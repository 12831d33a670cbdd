package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.impl.OViewTocEntryHolder;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders viewer for polices that are {@link ContentListAware}.
 * <p>
 * It is possible to set the param <code>itemContextName</code> to change the
 * context name that this class uses as context type when choosing the viewer
 * for the content list content.
 * </p>
 * <p>
 * Set <code>showActionButtons</code> and <code>showActionMenu</code> to false to
 * prevent displaying action buttons and action menu.
 * </p>
 * <p>
 * Set <code>showCopyButton</code> to false to hide the copy button.
 * </p>
 */
@PublicApi
public class OContentListAwareViewerPolicyWidget extends OComplexFieldPolicyWidget implements Viewer, JSWidget, JSClipboardClient
{
    private static final String CLASS = OContentListAwareViewerPolicyWidget.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Holds, per content list position, either the item widget itself or the OViewTocEntryHolder
     * wrapping it. Rendering follows this order.
     */
    protected List itemWidgets;
    /** The value of the context parameter to use for selecting the item viewers */
    protected String tocItemContextName;
    protected String contentListName;
    /** Whether the action buttons should be shown. */
    protected boolean showActionButtons;
    /** Whether the action menu should be shown. */
    protected boolean showActionMenu;
    /** Whether the copy button should be shown. */
    protected boolean showCopyButton;
    /** Whether to render the checkboxes for clipboard or not. */
    protected boolean showCheckboxes;
    /** Checkbox that checks all checkboxes in the toc. */
    private OCheckbox selectAll;
    /** Label for the select all checkbox. */
    private OLabel selectAllLabel;

    @Override
	public void initSelf(OrchidContext oc)
    	throws OrchidException
    {
    	itemWidgets = new ArrayList();

    	// By default the copy button is shown and checkboxes are not.
    	this.showCopyButton = PolicyUtil.getParameterAsBoolean("showCopyButton", true, getPolicy());
    	this.showCheckboxes = PolicyUtil.getParameterAsBoolean("showCheckboxes", false, getPolicy());

    	if (showCheckboxes) {
    		selectAll = new OCheckbox();
    		this.addAndInitChild(oc, selectAll);

    		selectAllLabel = new OLabel();
    		this.addAndInitChild(oc, selectAllLabel);
    		selectAllLabel.setText(LocaleUtil.format("cm.label.SelectAll", oc.getMessageBundle()));
    	}

    	initContentListEntryWidgets(oc);
    }

    @Override
	public void postInit(OrchidContext oc) throws OrchidException
    {
    	// This has to be done in postInit, since it needs the compoundId of the whole widget.
    	if (selectAll != null) {
    		// The click handler finds the client-side widget by this widget's compound id and
    		// frame name, then sets every item checkbox to the select-all state.
    		selectAll.setOnClick("Jasmine.findWidgetById(\"" +
    				this.getCompoundId() + "\", \"" +
    				WidgetUtil.getFrameName(this) + "\").setAllCheckboxes(this.checked);");

    		// Links the label to the checkbox, using the compound id that is only complete at this
    		// stage.
    		selectAllLabel.setTargetId(selectAll.getCompoundId());
    	}
    }


    /**
     * Initializes a widget for each entry in the content list.
     */
    private void initContentListEntryWidgets(OrchidContext oc)
    {
        // the context name can be any string, so to avoid clashes we prepend with the context
        // name to mimic a compound name

    	String contextName = PolicyUtil.getParameter("itemContextName", "TOCITEM", getPolicy());
        // For example, session context "edit" with the default "TOCITEM" gives "edit_TOCITEM".
        tocItemContextName = getContentSession().getContextName() + "_" + contextName;

        this.showActionButtons = PolicyUtil.getParameterAsBoolean("showActionButtons", true, getPolicy());
        this.showActionMenu = PolicyUtil.getParameterAsBoolean("showActionMenu", true, getPolicy());


        try {
            ContentList contentList = getContentListAwarePolicy().getContentList();

            // The storage group name is passed to every entry holder.
            contentListName = contentList.getContentListStorageGroup();

            int size = contentList.size();

            for (int i = 0; i < size; i++)
            {
                ContentReference cr = contentList.getEntry(i);

                // Entries are built in list order and appended to itemWidgets, so skipped
                // entries leave no gap.
                initEntry(oc, contentList, cr, i);
            }
        } catch (PermissionDeniedException e) {
            // Lack of permission to read the list is logged only at FINER. No entries are built,
            // so the empty-list message is rendered.
            logger.logp(Level.FINER, CLASS, "initContentListEntryWidgets",
                "Do not have permission to access content list for " + getPolicy().getContentId(), e);
        } catch (CMException cme) {
            handleError(cme, oc);
        }
    }

    private void initEntry(OrchidContext oc, ContentList contentList, ContentReference contentReference, int index)
        throws CMException
    {
        try {
            ContentId contentListEntryId = contentReference.getReferenceMetaDataId();

            ContentId referredId = contentReference.getReferredContentId();

            Policy entryPolicy = null;

            PolicyCMServer cmServer = getContentSession().getPolicyCMServer();
            // The entry's metadata content is preferred, with the referred content as fallback. If
            // neither exists, a plain default item widget is used.
            if (contentListEntryId != null && PolicyCMServerVersionUtil.contentExists(cmServer, contentListEntryId)) {
                entryPolicy = PolicyCMServerVersionUtil.getPolicy(cmServer, contentListEntryId);
            }
            if (entryPolicy == null && PolicyCMServerVersionUtil.contentExists(cmServer, referredId)) {
                entryPolicy = PolicyCMServerVersionUtil.getPolicy(cmServer, referredId);
            }

            final OPolicyWidget entryWidget;

            if (entryPolicy != null) {
                // The viewer is looked up by the compound context name, falling back to
                // ODefaultContentListItemPolicyWidget.
                entryWidget = (OPolicyWidget) PolicyWidgetUtil.getViewer(tocItemContextName, entryPolicy,
                        ODefaultContentListItemPolicyWidget.class);
            } else {
                entryWidget = new ODefaultContentListItemPolicyWidget();
            }

            entryWidget.setContentSession(getContentSession());
            addAndInitChildPolicyWidget(oc, entryWidget, contentList, contentReference, index);
        } catch (PermissionDeniedException e) {
            // Permission or widget failures skip only this entry. A CMException propagates and
            // ends the loop in the caller.
            logger.logp(Level.FINER, CLASS, "initContentListEntryWidgets",
                "Do not have permission to access entry " + contentReference, e);
        } catch (OrchidException e) {
            logger.logp(Level.WARNING, CLASS, "initContentListEntryWidgets",
                "Could not add widget for entry " + contentReference, e);
        }
    }

    private ContentListAware getContentListAwarePolicy() {
        try {
            return (ContentListAware) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getContentListAwarePolicy",
                "Wrong policy class, got " + getPolicy().getClass().getName()
                        + " expected " + ContentListAware.class.getName(), cce);
            return null;
        }
    }

    /**
     * This will add and initialize the widget. It uses addAndInitChild
     * and also adds it (or its decorating holder) to the itemWidgets list
     */
    private void addAndInitChildPolicyWidget(OrchidContext oc,
                                             OPolicyWidget widget,
                                             ContentList contentList,
                                             ContentReference contentReference,
                                             int index)
    	throws OrchidException
    {

        // A ContentListItem receives its position and list context. It is added bare if it
        // suppresses decoration, as is an OContextTopPolicyWidget. Everything else is wrapped in
        // an entry holder.
        if (widget instanceof ContentListItem)
        {
        	ContentListItem cli = (ContentListItem) widget;
        	cli.setIndex(index);
        	cli.setContentReference(contentReference);
        	cli.setContentList(contentList);
        	cli.setContentListContent(getPolicy().getContent());

        	if (cli.suppressDecoration()) {
        	    this.addAndInitChild(oc, widget);
                itemWidgets.add(widget);

                return;
        	}
        } else if (widget instanceof OContextTopPolicyWidget) {
            this.addAndInitChild(oc, widget);
            itemWidgets.add(widget);

            return;
        }

        OViewTocEntryHolder entryHolder = new OViewTocEntryHolder(showActionButtons, showActionMenu);
        entryHolder.showCheckbox(showCheckboxes);
        entryHolder.showCopyButton(showCopyButton);
        this.addAndInitChild(oc, entryHolder);
        entryHolder.setTocEntryItemWidget(widget, contentReference, getPolicy().getContentId(), contentListName, oc);
        entryHolder.setIndex(index);

        itemWidgets.add(entryHolder);
    }

    @Override
    public void localRender(OrchidContext oc)
    	throws OrchidException, IOException
    {
    	Device device = oc.getDevice();

    	// An empty list renders only the localized empty message, with no select-all checkbox.
    	if (itemWidgets.size() > 0)
    	{
    		if (selectAll != null) {
    			selectAll.render(oc);
    			device.print("&nbsp;");
    			selectAllLabel.render(oc);
    		}

            // This id must match the third init parameter, which the client-side widget uses to
            // find the list.
            device.println("<div id='tocdiv" + this.getCompoundId() + "' class='toc'>");
    		for (int i=0; i < itemWidgets.size(); i++)
    		{
    			String rowClass;

    			// Row classes alternate starting with "even" at index 0. The listindex attribute
    			// carries the position within the list.
    			if (i % 2 == 0) {
    				rowClass = "even";
    			} else {
    				rowClass = "odd";
    			}

    			device.println(
    					"<div class='" + rowClass + "' dorvavia:listindex='" + i + "'>");

    			OWidget widget = (OWidget) itemWidgets.get(i);
    			widget.render(oc);

    			device.println("</div>");
    		}
            device.println("</div>");
    	}
    	else
    	{
    		device.print("<div class='toc'>");
    		device.printLocalized("cm.msg.TocEmpty");
    		device.println("</div>");
    	}
    }

    // JSWidget implementation ********************************************************

    public String getJSWidgetClassName() throws OrchidException {
        return "JSContentListAwareWidget";
    }

    public String getFriendlyName() throws OrchidException {
        return getName();
    }

    public String[] getJSScriptDependencies() {
        return null;
    }

    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    /**
     * The per-item copy flag is true only when the copy button is on and checkboxes are off. With
     * checkboxes, copying goes through the clipboard instead.
     */
    public String[] getInitParams() throws OrchidException {
        return new String[] {
            null,
            null,
            "'tocdiv" + this.getCompoundId() + "'",
            null,
            String.valueOf(showCopyButton && !showCheckboxes),
            String.valueOf(showCheckboxes)
        };
    }

    // JSClipboardClient implementation ***********************************************

    public boolean hasJSCopy() throws OrchidException {
        // Clipboard copy is offered only when both the copy button and checkboxes are enabled.
        return showCopyButton && showCheckboxes;
    }

    public String getCopyButtonTooltip() {
        return "cm.label.CopyCheckedItems";
    }

    public boolean hasJSPaste() throws OrchidException {
        // Paste is never offered by this viewer.
        return false;
    }

    public String getPasteButtonTooltip() {
        return null;
    }

}
