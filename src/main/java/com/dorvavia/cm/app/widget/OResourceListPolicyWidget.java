/*
 * Shows and edits a list of resources held by a ResourceListPolicy, with one child item widget per
 * resource and hidden fields through which client-side script posts changes. initSelf creates the
 * hidden fields and builds an editor or viewer per resource, depending on edit mode. After a
 * request is decoded, postDecode first removes the resources whose indices are in the delete
 * field, then appends resources decoded from the new-elements field, clearing each field once
 * used. localRender writes the hidden fields and the items inside a fixed-height div, and the
 * JSWidget methods pass the client the ids of those fields and that div.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.ResourceListPolicy;
import com.dorvavia.cm.app.policy.ResourcePolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * The widget used to display the resources.
 */
@PublicApi
public class OResourceListPolicyWidget extends OComplexFieldPolicyWidget
    implements JSClipboardClient, JSWidget, Editor, Viewer
{
    private static final Logger LOGGER = Logger.getLogger(OResourceListPolicyWidget.class.getName());

    /**
     * deleteElements removes the same index from this list and from the policy, so items are
     * expected to stay in the same order as the policy's resources.
     */
    private List _resourceItems = new ArrayList();

    private OHidden _newElements;

    private OHidden _count;

    /**
     * Holds the indices to delete, separated by commas or spaces.
     */
    private OHidden _deleteElements;

    private String _friendlyName;

    /**
     * Height in pixels of the scrolling list div, from the height parameter, default 100.
     */
    private int _height;

    public void initSelf(OrchidContext oc) throws OrchidException {
        _newElements = new OHidden();
        addAndInitChild(oc, _newElements);
        _count = new OHidden();
        addAndInitChild(oc, _count);
        _deleteElements = new OHidden();
        addAndInitChild(oc, _deleteElements);

        try {
            Iterator i = ((ResourceListPolicy) getPolicy()).resourceIterator();
            while (i.hasNext()) {
                ResourcePolicy resource = (ResourcePolicy) i.next();

                OPolicyWidget resourceWidget = null;
                // Edit mode picks an editor, otherwise a viewer; a resource for which no widget is
                // found gets no row.
                if (PolicyWidgetUtil.isEditMode(this)) {
                    resourceWidget = (OPolicyWidget)
                        PolicyWidgetUtil.getEditor("orchid", resource);
                } else {
                    resourceWidget = (OPolicyWidget)
                        PolicyWidgetUtil.getViewer("orchid", resource);
                }

                if (resourceWidget != null) {
                    // The parent is set before the child is initialized, because item widgets look
                    // up the parent's policy to find their index and give their delete button the
                    // parent.
                    resourceWidget.setParentPolicyWidget(this);

                    _resourceItems.add(resourceWidget);

                    addAndInitChild(oc, resourceWidget);
                }
            }
        }
        catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    public void initValueFromPolicy() throws CMException {
        // Without parameters the friendly name is "__jsResourceList__" and the height is 100.
        _friendlyName = PolicyUtil.getParameter("friendlyName", "__jsResourceList__", getPolicy());
        _height = PolicyUtil.getParameterAsInt("height", 100, getPolicy());

    }

    public void postDecode(OrchidContext oc) throws OrchidException {
        deleteElements(oc);

        addNewElements(oc);
    }

    private void deleteElements(OrchidContext oc) throws OrchidException {
        try {
            String deleteStr = _deleteElements.getValue();
            if (!StringUtil.isEmpty(deleteStr)) {
                // Cleared so the same indices are not applied again on a later request.
                _deleteElements.setValue("");

                List deleteIndeces = new ArrayList();

                // Tokens are split on commas and spaces, and non-numeric tokens become -1 and are
                // dropped. For example, "2, x,0" gives [2, 0].
                StringTokenizer st = new StringTokenizer(deleteStr, ", ");
                while (st.hasMoreTokens()) {
                    int deleteIndex = StringUtil.toInt(st.nextToken(), -1);
                    if (deleteIndex != -1) {
                        deleteIndeces.add(new Integer(deleteIndex));
                    }
                }

                // Sorting ascending and walking from the end deletes the highest index first. From
                // four resources, "0,2" removes 2 and then 0, leaving the former 1 and 3. A
                // repeated index such as "2,2" removes 2 twice, so the second removal takes the
                // former index 3.
                Collections.sort(deleteIndeces);

                // remove from the highest index down so lower indices stay valid
                for (int i = deleteIndeces.size() - 1; i >= 0; i--) {
                    int index = ((Integer) deleteIndeces.get(i)).intValue();

                    LOGGER.info("removing resource: " + index);

                    ((ResourceListPolicy) getPolicy()).removeResource(index);
                    // remove(int) drops by position, matching the policy removal just above.
                    _resourceItems.remove(index);
                }

                // Every remaining item's delete button gets its shifted index; the cast requires
                // each item to be an OResourceItemPolicyWidget.
                Iterator i = _resourceItems.iterator();
                while (i.hasNext()) {
                    ((OResourceItemPolicyWidget) i.next()).refreshResource();
                }
            }
        }
        catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    private void addNewElements(OrchidContext oc) throws OrchidException {
        try {
            String encoded = _newElements.getValue();
            if (!StringUtil.isEmpty(encoded)) {
                // Cleared so the same resources are not added again on a later request.
                _newElements.setValue("");

                // The policy decodes the posted string, adds the resources to itself and returns
                // the new ones, which then get widgets like in initSelf.
                List newResources = ((ResourceListPolicy)getPolicy()).decodeAndAddResources(encoded);

                Iterator i = newResources.iterator();
                while (i.hasNext()) {
                    ResourcePolicy resource = (ResourcePolicy) i.next();

                    OPolicyWidget resourceWidget = null;
                    if (PolicyWidgetUtil.isEditMode(this)) {
                        resourceWidget = (OPolicyWidget)
                            PolicyWidgetUtil.getEditor("orchid", resource);
                    } else {
                        resourceWidget = (OPolicyWidget)
                            PolicyWidgetUtil.getViewer("orchid", resource);
                    }

                    if (resourceWidget != null) {
                        // New items get this widget's content session before they are initialized.
                        resourceWidget.setContentSession(getContentSession());
                        resourceWidget.setParentPolicyWidget(this);

                        _resourceItems.add(resourceWidget);

                        addAndInitChild(oc, resourceWidget);
                    }
                }
            }
        }
        catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        _newElements.render(oc);
        _count.render(oc);
        _deleteElements.render(oc);

        // The div id is the compound id plus "_div", the same id passed to the client as the third
        // init parameter.
        device.println("<div id='" + getCompoundId() + "_div' style='height: " + _height + "px' class='resourceList'>");

        // Rows alternate between the resourceEven and resourceOdd classes, starting with
        // resourceEven for the first item.
        boolean even = true;
        Iterator i = _resourceItems.iterator();
        while (i.hasNext()) {
            if (even) {
                device.println("<div class='resourceEven'>");
            }
            else {
                device.println("<div class='resourceOdd'>");
            }
            ((OPolicyWidget) i.next()).render(oc);
            device.println("</div>");

            even = !even;
        }

        device.println("</div>");
    }

    public String getJSWidgetClassName() throws OrchidException {
        return "JSResourceListWidget";
    }

    public String getFriendlyName() throws OrchidException {
        return _friendlyName;
    }

    public String[] getJSScriptDependencies() {
        return new String[] { "script/resources.js" };
    }

    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    public String[] getInitParams() throws OrchidException {
        // The client script receives these positionally: the new-elements field id, the count
        // field id, the list div id and the delete field id.
        return new String[] {
            JSWidgetUtil.toJSString(_newElements.getCompoundId()),
            JSWidgetUtil.toJSString(_count.getCompoundId()),
            JSWidgetUtil.toJSString(getCompoundId() + "_div"),
            JSWidgetUtil.toJSString(_deleteElements.getCompoundId())
        };
    }

    /**
     * The list offers no copy, and paste is offered only in edit mode, via hasJSPaste below.
     */
    public boolean hasJSCopy() throws OrchidException {
        return false;
    }

    public String getCopyButtonTooltip() {
        return null;
    }

    public boolean hasJSPaste() throws OrchidException {
        return PolicyWidgetUtil.isEditMode(this);
    }

    public String getPasteButtonTooltip() {
        return "cm.label.PasteResource";
    }
}
