package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentListWrapperDefinition;
import com.dorvavia.cm.policy.ContentListWrapperUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.SelectEvent;
import com.dorvavia.orchid.event.SelectEventTrigger;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Displays a combo box with distinct content lists in a policy.
 */
@PublicApi
public class OContentListChooser extends OWidgetBase implements SelectEventTrigger
{
    private static String CLASS = OContentListChooser.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    private ArrayList selectListeners;
    private boolean hasWidgetEventListeners;
    private ContentId contentId;
    private OSelect contentListSelect;
    /**
     * Message key for the default option's label. It is used when the "default" wrapper definition
     * gives no label.
     */
    private String defaultLabel = "cm.label.Default";
    /**
     * Null unless initDefaultValue is called, so by default the default option carries a null
     * value.
     */
    private String defaultValue = null;
    private String selectedValue;

    public OContentListChooser() {
        super();
        selectListeners = new ArrayList();
        hasWidgetEventListeners = false;
    }

    /**
     * The select is always created and attached. Without a content id it stays empty. Options are
     * ordered with the default first, when selectable, then the content lists in the order
     * getAllContentListNames returns.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        contentListSelect = new OSelect();
        addAndInitChild(oc, contentListSelect);

        if (contentId == null) {
            return;
        }

        try {
            DorvaviaApplication application = DorvaviaApplication.getApplication(oc);
            PolicyCMServer cmServer = application.getCMServer();

            cmServer.getContent(contentId);
            Policy p = cmServer.getPolicy(contentId);

            ContentListWrapperDefinition defaultClwd =
                    ContentListWrapperUtil.getWrapperDefinition("default", p, cmServer);

            // The default option is still offered without a "default" wrapper definition, using
            // defaultLabel.
            boolean selectable = true;
            String defLabel = null;
            if (defaultClwd != null) {
                defLabel = defaultClwd.getLabel();
                selectable = defaultClwd.isSelectable();
            }
            if (defLabel == null || defLabel.length() == 0) {
                defLabel = defaultLabel;
            }

            // selectedValue may be set to a null defaultValue here. The loop then replaces it with
            // the first list name.
            if (selectable) {
                defLabel = LocaleUtil.format(defLabel, oc.getMessageBundle());
                contentListSelect.addOption(defLabel, defaultValue);
                selectedValue = defaultValue;
            }

            String[] contentLists = ContentListWrapperUtil.getAllContentListNames(p);

            // Without a selected default, the first content list becomes the selected value.
            // Lists sharing the default wrapper definition are not offered again.
            for (int i = 0; i < contentLists.length; i++) {
                if (selectedValue == null) {
                    selectedValue = contentLists[i];
                }

                ContentListWrapperDefinition clwd =
                        ContentListWrapperUtil.getWrapperDefinition(contentLists[i], p, cmServer);

                // A list without a wrapper definition is always offered, under its own name as
                // both label and value.
                if (clwd == null || defaultClwd == null
                        || !clwd.getWrapperDefinitionName().equals(defaultClwd.getWrapperDefinitionName())) {

                    selectable = true;
                    String label = null;
                    String contentListName = contentLists[i];
                    if (clwd != null) {
                        label = clwd.getLabel();
                        // With a wrapper definition, the option value is the definition's content
                        // list name. This may differ from the name stored in the policy.
                        contentListName = clwd.getContentListName();
                        selectable = clwd.isSelectable();
                    }

                    // A missing or empty label falls back to the raw list name.
                    if (label == null || label.length() == 0) {
                        label = contentLists[i];
                    }

                    if (selectable) {
                        label = LocaleUtil.format(label, oc.getMessageBundle());
                        contentListSelect.addOption(label, contentListName);
                    }
                }
            }
        } catch (CMException cme) {
            // Only CMException is caught. The select keeps the options added before the failure.
            logger.logp(Level.WARNING, CLASS, "initSelf", "Can not get content lists from content", cme);
        }
    }

    public void initContentId(ContentId contentId) {
        this.contentId = contentId;
    }

    public void initDefaultLabel(String defaultLabel) {
        this.defaultLabel = defaultLabel;
    }

    public void initDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Selects the relevant content list for the chooser.
     *
     * @param listName The name of the list to select.
     */
    public void setSelectedList(String listName) {
        // Updating selectedValue as well keeps postDecode from treating this change as a user
        // selection.
        contentListSelect.setSelectedValue(listName);
        selectedValue = listName;
    }

    /**
     * Returns the currently selected content list name.
     *
     * @return The name of the currently selected content list.
     */
    public String getSelectedList() {
        // Reads the OSelect, not selectedValue. The two can differ until postDecode has run.
        return contentListSelect.getSelectedValue();
    }

    /**
     * Get the underlying OSelect object. This should be avoided and contentList
     * chooser methods should be used instead if possible but this method allows
     * an outside class to get full control over this object.
     *
     * @return This widgets underlying OSelect Object.
     */
    public OSelect getContentListSelect() {
        return contentListSelect;
    }

    /**
     * Adds an event listener that listens for if the selected object has
     * changed. The select box then sends the form when changed.
     *
     * @param listener The listener to add.
     */
    public void addSelectEventListener(OrchidEventListener listener) {
        // Every added listener makes the select submit the form on change. Adding more listeners
        // sets the same handler again.
        selectListeners.add(listener);
        contentListSelect.setOnChange("sendForm()");

        // Only WidgetEventListeners make postDecode queue a SelectEvent.
        if (listener instanceof WidgetEventListener) {
            hasWidgetEventListeners = true;
        }
    }

    /**
     * Called when a post has been received. Checks if the selected object has
     * changed and, if so, adds a select event for the widget event listeners.
     */
    public void postDecode(OrchidContext oc) throws OrchidException {

        // A null posted value is ignored and keeps the previous selection. A change queues a
        // SelectEvent only when a WidgetEventListener was added. The cast requires the context to
        // be an OrchidContextImpl.
        if (contentListSelect.getSelectedValue() != null
                && !contentListSelect.getSelectedValue().equals(selectedValue)) {
            selectedValue = contentListSelect.getSelectedValue();
            if (hasWidgetEventListeners) {
                ((OrchidContextImpl) oc).addWidgetEventForTrigger(this, new SelectEvent(this));
            }
        }
    }

    /**
     * Returns a new list of the listeners that are instances of listenerClass, in the order they
     * were added. The list is empty when none match.
     */
    public List getEventListeners(Class listenerClass) {
        List list = new ArrayList();
        Iterator iter = selectListeners.iterator();

        while (iter.hasNext()) {
            Object object = iter.next();
            if (listenerClass.isInstance(object)) {
                list.add(object);
            }
        }
        return list;
    }
}
