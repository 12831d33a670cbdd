package com.dorvavia.cm.app.orchid.render.impl;

import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.JSAction;
import com.dorvavia.cm.app.util.impl.JSActionUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Common functionality for rendering menus and labels with content IDs and links.
 */
public class ContentInfoRendererHelper {
    /** Directory holding the images, looked up on first use */
    private String imageDir = null;

    /**
     * Shorthand that renders both the popup menu and the label.
     */
    public void renderPopupMenuAndLabel(OrchidContext oc, ContentInfo contentData)
            throws OrchidException, IOException {
        renderPopupMenuAndLabel(oc, contentData, true, true);
    }

    public void renderPopupMenuAndLabel(OrchidContext oc, ContentInfo contentData, boolean showMenu,
            boolean showLabel) throws OrchidException, IOException {

        // The image directory is read from the first context passed in and reused by every later
        // call on this instance.
        if (imageDir == null)
            imageDir = oc.getPathHandler().getImageDirPath();

        Device device = oc.getDevice();

        // The wrapping span carries the content ID as a tooltip, so the ID shows on hover even
        // when the label shows the name.
        device.print("<span title='" + contentData.getId().getContentIdString() + "'>");

        String menuButton = "<img src='" + imageDir + "/icons/showmenu.gif' " + "alt='Menu' />";

        if (showMenu) {
            renderPopupMenu(oc, contentData, menuButton);
        } else {
            if (showMenu)
                device.print("&nbsp;");
        }

        if (showLabel) {
            renderLabel(oc, contentData);
        }

        device.println("</span>");

    }

    public void renderPopupMenu(OrchidContext oc, ContentInfo contentInfo, String menuButton)
            throws IOException {
        Device device = oc.getDevice();

        // With no actions nothing is printed at all, not even the menu button.
        List actions = JSActionUtil.getJSActions(oc, contentInfo);

        if (actions.size() > 0) {
            String popupMenuItems = makePopupMenuItemsString(oc, actions);

            // The href "#" plus "return false" keeps the click from navigating, so the menu is
            // opened only by the onclick call.
            device.print("<a href=\"#\" class='popupMenu' onclick=\"javascript:"
                    + getPopupMenuFunction(popupMenuItems, contentInfo.getName()) + " return false;\">");
            device.print(menuButton);
            device.print("</a>");
        }
    }

    public void renderLabel(OrchidContext oc, ContentInfo contentData) throws IOException {
        Device device = oc.getDevice();

        List<JSAction> contentActions = JSActionUtil.getJSActions(oc, contentData);

        // The first action in the list becomes the target of the name link, so the action order
        // decides the default.
        if (contentActions.size() > 0) {
            // use first action as default action for name link
            JSAction actionDef = contentActions.get(0);

            device.print("<a class='defaultAction' href=\"javascript:" + JSActionUtil.call(actionDef.getFunction())
                    + "\" " + "dorvavia:contentid" + "='" + contentData.getId().getContentIdString() + "'>");
        }

        // A null name falls back to the content ID in italics, so the entry still has visible
        // text.
        if (contentData.getName() != null) {
            device.print(WidgetUtil.escapeString(contentData.getName()));
        } else {
            device.print("<i>" + contentData.getId().getContentIdString() + "</i>");
        }

        // The anchor is closed under the same condition that opened it above, so both checks must
        // change together.
        if (contentActions.size() > 0) {
            device.println("</a>");
        }
    }

    /**
     * Generate a JavaScript array definition string suitable for inserting in a call to
     * showPopupMenu(). Each item pairs the localized, escaped label of an action with its
     * function.
     *
     * @param oc the context supplying the message bundle
     * @param items the JSAction instances to list
     * @return String that contains a JavaScript array definition such as
     *         <code>[['label', myFunction], ['other label', myOtherFunction]]</code>
     */
    public static String makePopupMenuItemsString(OrchidContext oc, List items) {

        StringBuffer popupMenuItems = new StringBuffer();
        popupMenuItems.append("[");

        // The separator goes only between items, so one action gives "[['label', f]]" and an empty
        // list gives "[]".
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            JSAction actionDef = (JSAction) iter.next();
            // The label is localized first and then escaped for a single-quoted JavaScript string.
            // The function is inserted unquoted, as a JavaScript expression.
            String s = WidgetUtil.escapeJSString(LocaleUtil.format(actionDef.getLabel(), oc.getMessageBundle()));

            popupMenuItems.append("['" + s + "', " + actionDef.getFunction() + "]");

            if (iter.hasNext()) {
                popupMenuItems.append(", ");
            }
        }

        popupMenuItems.append("]");

        return popupMenuItems.toString();
    }

    public static String getPopupMenuFunction(String popupMenuItemArray, String menuTitle) throws IOException {
        String title = menuTitle;

        // JavaScript escaping keeps the title valid inside the quoted string. HTML escaping is
        // applied on top because the whole call sits inside a double-quoted onclick attribute.
        title = WidgetUtil.escapeString(WidgetUtil.escapeJSString(title));
        return "showPopupMenu(event, " + popupMenuItemArray + ", '" + title + "');";
    }
}
