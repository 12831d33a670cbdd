/*
 * Renders a link that opens a client-side popup menu built from labelled entries. Each entry holds
 * EventData, a raw JavaScript snippet, or a MenuItemEventTrigger that carries server-side
 * listeners. Clicking a trigger entry writes its label into a hidden input and submits the form.
 * On the next request, checkValues finds that label and queues a SubmitEvent for the trigger.
 * Entries are keyed by label, so adding any entry under a label already present replaces what was
 * there.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.app.orchid.render.impl.ContentInfoRendererHelper;
import com.dorvavia.cm.app.util.impl.JSAction;
import com.dorvavia.cm.app.util.impl.JSActionUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.EventTrigger;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OValueWidgetImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

@PublicApi
public class OPopupMenu extends OValueWidgetImpl {

    /**
     * Keys are labels, and the insertion order is the order in which items render.
     */
    private LinkedHashMap items = new LinkedHashMap();
    private String title = "";
    private String label = null;


    public void setMenuTitle(String title) {
        this.title = title;
    }

    public String getMenuTitle() {
        return this.title;
    }

    public void setMenuLabel(String label) {
        this.label = label;
    }

    /**
     * The parameter is ignored; the stored label is returned.
     */
    public String getMenuLabel(String label) {
        return this.label;
    }

    /**
     * Adds a menu item with the specified label and specified event data.
     *
     * @param label is the text shown in the popup menu
     * @param action the action that should be invoked when the user clicks on the item
     */
    public void addMenuItem(String label, EventData action) {
        items.put(label, action);
    }

    public void removeMenuItem(String label) {
        items.remove(label);
    }

    public void clearMenuItems() {
        items.clear();
    }

    public void addSubmitListener(String label, OrchidEventListener listener) {
        Object item = items.get(label);

        // Listeners are added to an existing trigger. An EventData or snippet entry under the same
        // label is replaced by a new trigger.
        if (item != null && item instanceof MenuItemEventTrigger) {
            ((MenuItemEventTrigger) item).addSubmitListener(listener);
        }
        else {
         MenuItemEventTrigger itemTrigger = new MenuItemEventTrigger(label);
         itemTrigger.addSubmitListener(listener);
         items.put(label, itemTrigger);
        }
    }

    public void addMenuItem(String label, String javaScriptSnippet) {
        items.put(label, javaScriptSnippet);
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean checkValues(OrchidContext oc, String[] values) {
        // The first submitted value is the clicked label, and an empty value means no trigger
        // entry was chosen.
        if (values != null && values.length > 0 && !values[0].equals("")) {
            Object item = items.get(values[0]);

            // An event is queued only for triggers holding a WidgetEventListener. The cast
            // requires the context to be an OrchidContextImpl.
            if (item != null && item instanceof MenuItemEventTrigger && ((MenuItemEventTrigger)item).hasWidgetEventListeners) {
                ((OrchidContextImpl)oc).addWidgetEventForTrigger(((MenuItemEventTrigger)item), new SubmitEvent(this));
            }

        }

        // Always returns false, whatever was submitted.
        return false;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {

        Device device = oc.getDevice();
        // The input is written with an empty value on every render. Trigger entries fill it with
        // their label just before submitting.
        device.print("<input type='hidden' id='" + getCompoundId() + "' name='" + getCompoundId() + "' " +
               "value ='' />");
        List menuItems = new ArrayList();
        // Without items, only the hidden input is written.
        if (items.keySet().size() > 0) {
            Iterator iterator = items.keySet().iterator();
            while (iterator.hasNext()) {
                String label = (String) iterator.next();
                Object item = items.get(label);
                if (item instanceof MenuItemEventTrigger) {
                    // The label is escaped for a JS string, since it is embedded in single quotes
                    // and must match the map key when it comes back.
                    String function = "function() { document.getElementById('" + getCompoundId() + "').value=" + "'" +  WidgetUtil.escapeJSString(label) + "'" + "; sendForm();}";
                    JSAction actionDef = new JSAction(WidgetUtil.escapeJSString(label),  function);
                    menuItems.add(actionDef);
                } else {
                    if (item instanceof EventData) {
                        JSAction actionDef = JSActionUtil.getJSEventDataAction(oc, (EventData)item, label);
                        menuItems.add(actionDef);
                    }
                    else if (item instanceof String) {
                        // The snippet is inserted unchanged into the function body.
                        String function = "function() { " + (String) item + "}";
                        menuItems.add(new JSAction(label, function));
                    }
                }
            }

            String eventDataPopupItems = ContentInfoRendererHelper.makePopupMenuItemsString(oc, menuItems);
            String popupMenuFunction = ContentInfoRendererHelper.getPopupMenuFunction(eventDataPopupItems, this.title);
            device.print("<a href=\"#\" onclick=\"javascript:"+ popupMenuFunction + " return false;\">");
            // Without a label, a menu icon is shown, using the title as its alt text.
            if (this.label == null) {
                device.print("<img src='"+oc.getPathHandler().getImageDirPath()+"/icons/showmenu.gif' "+
                             "alt='"+ title +"'/>");
            }
            else {
                device.print(this.label);
            }
            device.print("</a>");
        }
    }


    private class MenuItemEventTrigger implements EventTrigger {

        private List submitListeners;
        private String label;
        // Set once a WidgetEventListener is added; only then is a widget event queued on submit.
        private boolean hasWidgetEventListeners = false;

        public MenuItemEventTrigger(String label) {
            this.label = label;
            submitListeners = new ArrayList();
            hasWidgetEventListeners = false;
        }

        public String getLabel() {
            return label;
        }


        /**
         * Returns a new list holding only the listeners that are instances of listenerClass, in
         * the order they were added.
         */
        public List getEventListeners(Class listenerClass)
        {
            List list = new ArrayList();

            for (Iterator iter = submitListeners.iterator(); iter.hasNext();) {
                Object object = iter.next();

                if (listenerClass.isInstance(object)) {
                    list.add(object);
                }

            }
            return list;

        }

        boolean hasWidgetEventListeners() {
            return hasWidgetEventListeners;
        }

        public void addSubmitListener(OrchidEventListener listener) {
            submitListeners.add(listener);

            // Only WidgetEventListeners set the flag that checkValues tests before queuing an
            // event.
            if (listener instanceof WidgetEventListener) {
              hasWidgetEventListeners = true;
            }
        }

    }

}
