package com.dorvavia.orchid.render;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.event.CustomEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.util.JSUtils;
import com.dorvavia.orchid.widget.ExpandEvent;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.SelectEvent;

import java.io.IOException;

/**
 * Same as {@link TreeRenderer}, but renders ajax event triggers
 * when enableAjax param is true.
 */
public class AjaxTreeRenderer extends TreeRenderer
{

    private final boolean _enableAjax;

    /**
     * Dom node id for the form to be posted to the remote side for ajax calls.
     */
    private final String _postFormNode;

    /**
     * Ajax is on but no post form node is given, so getTriggerScriptForEvent passes null as the
     * form to post.
     */
    public AjaxTreeRenderer() {
        _enableAjax = true;
        _postFormNode = null;
    }

    /**
     * @param enableAjax
     *            should be true to render ajax calls, dom node id of form to
     *            post to should be set.
     * @param postFormNode
     *            dom node id of form to post to, used together with ajax
     *            enabled.
     */
    public AjaxTreeRenderer(boolean enableAjax, String postFormNode) {
        _enableAjax = enableAjax;
        _postFormNode = postFormNode;
    }

    @Override
    public void restoreScrollPosition(OTree tree, OHidden scrollPos,
            OrchidContext oc) throws OrchidException {
        // do nothing, overloaded with a method that does not need the tree
    }

    @Override
    public void restoreScrollPosition(OWidget parentWidget, String
            scrollAreaElementId, OrchidContext oc) throws OrchidException {
        super.restoreScrollPosition(parentWidget, scrollAreaElementId, oc);
    }

    @Override
    String getExpandLinkStartTag(TreeEntry entry) throws OrchidException {
        if (!_enableAjax) {
            return super.getExpandLinkStartTag(entry);
        }

        // The node id is the tree's compound id, then "_", then the entry id, e.g. "tree1" and
        // entry 42 give "tree1_42".
        String compoundId = treeWidget.getCompoundId();

        ExpandEvent event = new ExpandEvent();
        event.setNodeId(compoundId + "_" + entry.getEntryId().toString());
        // The event asks for the opposite of the current state, so each click toggles expansion.
        event.setShouldBeExpanded(!entry.isExpanded());

        // The expand link calls createEventTriggerScript directly, not getTriggerScriptForEvent,
        // so overriding that hook changes only the default action link. Returning false keeps the
        // browser from following the 'ignore' href.
        return String.format(
                "<a class='expander' href='ignore' onclick='%s return false;'>",
                JSUtils.createEventTriggerScript(compoundId, event, null));
    }

    @Override
    String getDefaultActionLinkStartTag(TreeEntry entry) throws OrchidException {
        if (!_enableAjax) {
            return super.getDefaultActionLinkStartTag(entry);
        }

        String compoundId = treeWidget.getCompoundId();

        SelectEvent event = new SelectEvent();
        event.setNodeId(compoundId + "_" + entry.getEntryId().toString());
        // Each click toggles selection, like expansion above.
        event.setShouldBeSelected(!entry.isSelected());

        return String.format("<a class='defaultAction' href='ignore' onclick='%s return false;'>",
                getTriggerScriptForEvent(compoundId, event));

    }
    
    /**
     * Made to be overridden by other renderers that require a different script.
     * @param targetWidgetid
     * @param event
     * @return the script that triggers the event
     */
    protected String getTriggerScriptForEvent(String targetWidgetid, CustomEvent event) {
        return JSUtils.createEventTriggerScript(targetWidgetid, event,
                _postFormNode, null, null, false);
        
    }


    /**
     * Renders the given subtree. Calculates the current depth by counting the
     * number of ancestors.
     * 
     * @param oc
     * @param entry
     * @throws IOException
     * @throws OrchidException
     */
    public void renderSubTree(OrchidContext oc, TreeEntry entry)
            throws IOException, OrchidException {
        // Renderer state is set up from treeWidget first, because this entry point renders a
        // single entry outside a full render call.
        initForRendering(oc, treeWidget);

        TreeEntry parent = entry;
        int depth = 0;

        // Depth is the number of ancestors: a root entry gets 0 and its child gets 1.
        while ((parent = parent.getParent()) != null) {
            depth++;
        }

        renderHTML(oc, entry, depth);
    }

}
