package com.dorvavia.orchid.render;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeEntry;
import com.dorvavia.cm.app.util.JsonUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ModelOwner;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.impl.OScrollPosition;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

/**
 * The default renderer for an <code>OTree</code>.
 * 
 * @see OTree
 * @see RendererConfig
 * @see Renderer
 */
@PublicApi
public class TreeRenderer implements Renderer
{
	/**
	 * Filled from the path handler on the first render and then kept for the lifetime of this
	 * renderer instance.
	 */
	protected String imageDir = null;

	protected TreeRendererHelper rendererHelper;
	protected OTree treeWidget = null;

    /**
     * Set only by restoreScrollPosition. While it is null, beginTree renders no scroll widget.
     */
    private OScrollPosition scrollPosition;

    /**
     * @param tree
     *            the tree whose scroll position is restored.
     * @param scrollPos
     *            not used.
     */
	public void restoreScrollPosition(OTree tree, OHidden scrollPos, OrchidContext oc)
    	throws OrchidException
	{
	    // The "_tree" suffix matches getTreeElementId, so the scroll position targets the <ul>
	    // that beginTree writes.
	    restoreScrollPosition(tree, tree.getCompoundId() + "_tree", oc);
	}

    /**
     * @param scrollAreaElementId
     *            The id of the div (or whatever element) that is the scroll area.
     */
    void restoreScrollPosition(OWidget parentWidget, String scrollAreaElementId, OrchidContext oc)
        throws OrchidException
    {
        // Each call replaces the widget that beginTree renders.
        this.scrollPosition =
            new OScrollPosition(scrollAreaElementId);

        parentWidget.addAndInitChild(oc, scrollPosition);
    }


	/**
	 * Sets the handler interface for rendering entry contents.
	 */
	public void setRendererHelper(TreeRendererHelper rendererHelper)
	{
		this.rendererHelper = rendererHelper;
	}

    /**
     * Method called by the RendererConfig to render the HTML for the current <code>OTree</code>.
	 *
	 * @param oc the context for the current request.
     * @param widget the widget to be rendered.
     * @exception IOException if an I/O error occurs.
     * @see OWidget
     */
    @Override
	public void render(OrchidContext oc, OWidget widget) throws IOException, OrchidException
	{
    	// A widget that is not an OTree produces no output at all.
    	if (!initForRendering(oc, widget)) {
    		return;
    	}

        Device device = oc.getDevice();

        // Print hidden widget
        device.print(
            "<input type='hidden' name='" + widget.getCompoundId() +
            "' id='" + widget.getCompoundId() + "' " +
            "value ='' />" );

        // Begin tree
        beginTree(oc);

        // Render HTML from root entry
		renderHTML(oc,
			((TreeModel)((ModelOwner)widget).getModel(oc)).getRootEntry(), 0);

		// End tree
        endTree(oc);
    }

	/**
	 * Returns false for any widget that is not an OTree, and then leaves treeWidget at its
	 * previous value. Must run before beginTree and the link helpers, which all read treeWidget.
	 */
	boolean initForRendering(OrchidContext oc, OWidget widget) {
		if (imageDir == null) {
			imageDir = oc.getPathHandler().getImageDirPath();
		}

		if (widget instanceof OTree) {
			treeWidget = (OTree)widget;
			return true;
		} else {
			return false;
		}
	}

    /**
     * The output order is resource dependencies, then the scroll widget (if any), then the opening
     * <ul>.
     */
    public void beginTree(OrchidContext oc)
        throws OrchidException, IOException
    {
	    WidgetUtil.renderResourceDependencies(oc, treeWidget);
        if (scrollPosition != null) {
            scrollPosition.render(oc);
        }
        oc.getDevice().println(
    		"<ul class='tree' id='" + getTreeElementId(treeWidget) + "'>");
    }

    public void endTree(OrchidContext oc)
        throws IOException
    {
        oc.getDevice().println("</ul>");
    }

    private String getTreeElementId(OWidget widget)
        throws OrchidException
    {
        return widget.getCompoundId() + "_tree";
    }

    String getExpandLinkStartTag(TreeEntry entry)
        throws OrchidException
    {
        // The entry id is JSON-escaped because it becomes a double-quoted string argument inside
        // the javascript: URL.
        return String.format(
            "<a class='expander' href='javascript:expandEntry(document.getElementById(\"%s\"), \"%s\")'>",
            treeWidget.getCompoundId(), JsonUtil.escapeJson(entry.getEntryId()));
    }

    String getDefaultActionLinkStartTag(TreeEntry entry)
        throws OrchidException
    {
        return String.format(
            "<a class='defaultAction' href='javascript:selectEntry(document.getElementById(\"%s\"), \"%s\")'>",
            treeWidget.getCompoundId(), JsonUtil.escapeJson(entry.getEntryId()));
    }

	/*
	 * Renders the icon that allows the user to expand and contract the current entry.
	 */
	private void renderExpandContractIcon(OrchidContext oc, TreeEntry entry)
		throws OrchidException, IOException
	{
		Device device = oc.getDevice();
        String expandLink = getExpandLinkStartTag(entry);
        String end = "</a>";
		String expand = LocaleUtil.format("cm.label.ExpandTree", oc.getMessageBundle());
		String contract = LocaleUtil.format("cm.label.ContractTree", oc.getMessageBundle());

		// Entries that are not expandable get no icon and no link. Collapsed entries show the
		// right arrow and expanded entries the down arrow.
		if (entry.isExpandable())
		{
			if (!entry.isExpanded())
			{
				device.print(expandLink +
					"<img src='" + imageDir + "/icons/expand_arrow_right.png' " +
					"alt='" + expand + " " + WidgetUtil.escapeString(entry.getName()) + "' />" +
					end);
			}
			else
			{
				device.print(expandLink +
					"<img src='" + imageDir + "/icons/fold_arrow_down.png' " +
					"alt='" + contract + " " + WidgetUtil.escapeString(entry.getName()) + "' />" +
					end);
			}
		}
	}

	/*
	 * Renders the icon that is connected to the current entry.
	 */
	protected void renderEntryIcon(OrchidContext oc, TreeEntry entry)
		throws OrchidException, IOException
	{
		Device device = oc.getDevice();
		String iconSrc = null;

        if (entry instanceof ContentTreeEntry) {
            iconSrc = ((ContentTreeEntry) entry).getIconSrc();
        }

        // The icon path is appended to imageDir with no separator added between them.
        if (iconSrc == null) {
            iconSrc = imageDir + entry.getIconPath();
		}

		String altText = (entry.isExpanded()) ? "expanded" : "not expanded";

		device.print("<img class='noPopup' src='" + iconSrc +
			"' alt='" + altText + "' />");
	}

	/*
	 * Renders the text that is connected to the current entry and also makes the text
	 * selectable, by a click on it, given that it is set to be selectable by the entry itself.
	 */
	protected void renderEntryText(OrchidContext oc, TreeEntry entry)
		throws OrchidException, IOException
	{
		Device device = oc.getDevice();

        // Entries that are not selectable still get the defaultAction class, on a span instead of
        // a link.
        if (entry.isSelectable()) {
            device.print(getDefaultActionLinkStartTag(entry));
        } else {
            device.print("<span class='defaultAction");
            PolicyWidget policyWidget = getPolicyWidget();
            // notSelectable is added when there is no enclosing PolicyWidget or that widget is in
            // edit mode.
            if (policyWidget == null || PolicyWidgetUtil.isEditMode(policyWidget)) {
                device.print(" notSelectable");
            }
            device.print("'>");
        }

		// Check if the current entry is selected.
		if (entry.isSelected()) {
			device.print("<span class='selected'>" +
				WidgetUtil.escapeString(entry.getName()) + "</span>");
		} else {
			device.print(WidgetUtil.escapeString(entry.getName()));
		}

		// The closing tag must mirror the branch that opened the element above.
		if (entry.isSelectable()) {
			device.println("</a>");
		} else {
            device.println("</span>");
        }
	}

    /**
     * Walks up from the tree's parent to the nearest PolicyWidget ancestor and returns null if
     * none is found. Requires treeWidget to be set.
     */
    private PolicyWidget getPolicyWidget() {
        OWidget parentWidget = treeWidget.getParent();

        while (parentWidget != null && !(parentWidget instanceof PolicyWidget)) {
            parentWidget = parentWidget.getParent();
        }

        return parentWidget instanceof PolicyWidget ?
                (PolicyWidget)parentWidget : null;
    }

	/*
     * Method called by the renderer to render the specified tree model.  The
     * renderer will render each tree entry in the model by calling itself
     * recursively until the entire model is rendered. Each time this method is
     * called a new &#60ul&#62-tag is written for each subtree and the end
     * &#60/ul&#62-tag is placed after we have traversed the subtree.
     *
     * @param entry the TreeEntry to be rendered.
     * @param indentation current indentation level.
     * @param lastEntry ignored.
     * @exception IOException if an I/O error occurs.
	 *
	 * @deprecated new clients should only use
     * {@link #renderHTML(OrchidContext, TreeEntry, int) the corresponding method} which omits
     * the <code>lastEntry</code> parameter.
     */
    protected void renderHTML(OrchidContext oc, TreeEntry entry,
        boolean[] indentation, boolean lastEntry)
		throws OrchidException,IOException
    {
    	// Only the array length is kept, as the depth. The array contents and lastEntry are
    	// ignored.
    	renderHTML(oc, entry, indentation.length);
    }

    /*
     * Method called by the renderer to render the specified tree model.  The
     * renderer will render each tree entry in the model by calling itself
     * recursively until the entire model is rendered. Each time this method is
     * called a new &#60ul&#62-tag is written for each subtree and the end
     * &#60/ul&#62-tag is placed after we have traversed the subtree.
     *
     * @param entry the TreeEntry to be rendered.
     * @param indentation the number of levels that <code>entry</code> is indented.
     * @exception IOException if an I/O error occurs.
     */
    protected void renderHTML(OrchidContext oc, TreeEntry entry,
        int indentation)
        throws IOException,OrchidException
    {
        Device device = oc.getDevice();

        // A null entry renders nothing.
        if (entry != null) {
            String entryId = WidgetUtil.getElementId(treeWidget, entry.getEntryId());

            device.print("<li id='" + entryId + "'>");

            // Print expand/contract icon
            renderExpandContractIcon(oc, entry);

            // A helper replaces only the icon and text. The <li> and the expand icon always come
            // from this class.
            if (rendererHelper != null)
            	rendererHelper.renderEntry(oc, entry, treeWidget);
            else {
				// Print entry icon
				renderEntryIcon(oc, entry);
				// Print entry text
				renderEntryText(oc, entry);
            }

            // The <li> is closed before the children are rendered, so a subtree <ul> follows its
            // entry as a sibling instead of being nested in it.
            device.println("</li>");

			// Get all child entries of the current entry.
			TreeEntry entries[] = entry.getChildEntries();
			// Children are rendered only for expanded, expandable entries. A null or empty child
			// array writes no <ul>.
			if (entry.isExpandable() && entry.isExpanded())
			{
				if ((entries != null) && (entries.length > 0))
				{
		            // The subtree id is the entry's element id plus "_sub". The depth class uses
		            // the parent's level: children of the root (level 0) go into "subtree depth0"
		            // and are rendered at level 1.
		            device.print("<ul id='");
                    device.print(entryId);
                    device.print("_sub" + "' class='subtree depth");
		            device.print(String.valueOf(indentation));
		            device.println("'>");

					for (int i=0; i < entries.length; i++)
					{
                        renderHTML(oc, entries[i], indentation + 1);
					}

                    device.println("</ul>");
				}
			}
        }
    }
}
