/*
 * Pane handler that lets the user pick the shown pane from a dropdown followed by a Choose submit
 * button. addPane appends an option whose value is the pane key. On submit, the listener reads the
 * selected key and activates that pane, and activatePane writes the key back so the dropdown
 * matches. Only the switcher and the active pane are decoded and rendered, each in its own div.
 * The options and paneOrder are kept in the same order, and removePane relies on this to find an
 * option by index.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SubmitEventTrigger;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OPaneHandler;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OStatefulPane;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSelectPaneHandler extends OPaneHandler {

    protected static final String CLASS = OSelectPaneHandler.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    private OSelectPaneSwitcher switcher;

    public OSelectPaneHandler() {
    }

    /**
     * The switcher must be initialized before its button can be asked for the submit trigger.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        switcher = createPaneSwitcher();
        addAndInitChild(oc, switcher);

        registerSwitchHandler(switcher.getPaneSwitchTrigger());
    }

    public OSelectPaneSwitcher createPaneSwitcher() {
        return new OSelectPaneSwitcher( );
    }

    private void registerSwitchHandler(SubmitEventTrigger submitTrigger) {
        submitTrigger.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent event) {
                String selectedPaneKey = switcher.getPaneSelect()
                        .getSelectedValue();

                // No selected option means no pane change.
                if (selectedPaneKey == null) {
                    return;
                }

                // A failure while activating is only logged as a warning, so processEvent still
                // returns normally.
                try {
                    activatePane(oc, getPane(selectedPaneKey));
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "processEvent",
                            "Could not activate pane " + selectedPaneKey, e);
                }
            }
        });
    }

    public void addPane(OrchidContext oc, OPane pane) throws OrchidException {
        super.addPane(oc, pane);

        switcher.getPaneSelect().addOption(pane.getName(oc), getKey(pane, oc));
    }

    /**
     * Returns false for a null pane, for the active pane or on any exception, so the active pane
     * cannot be removed through this method.
     */
    public boolean removePane(OrchidContext oc, OPane pane) {
        try {
            if (pane == null) {
                return false;
            }

            if (pane.isActive()) {
                return false;
            }

            String paneKey = getKey(pane, oc);

            discardChild(pane);

            // The index is read before paneOrder.remove, because removing the key first would lose
            // its position; the same index addresses the matching dropdown option.
            int position = paneOrder.indexOf(paneKey);
            switcher.getPaneSelect().removeOptionAt(position);
            paneOrder.remove(paneKey);
            paneMap.remove(paneKey);

            activateAtRemove(oc);
            return true;
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "removePane",
                    "Could not remove pane", e);
            return false;
        }
    }

    public void activatePane(OrchidContext oc, OPane pane)
            throws OrchidException {
        super.activatePane(oc, pane);

        switcher.getPaneSelect().setSelectedValue(getKey(pane, oc));
    }

    /**
     * Only the switcher and then the currently active pane are decoded; inactive panes get no
     * request input here.
     */
    public void decodeChildren(OrchidContext oc) throws OrchidException {
        switcher.decode(oc);

        OPane p = getActivePane();
        if (p != null) {
            p.decode(oc);
        }
    }

    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        Device device = oc.getDevice();

        device.println("<div>");
        switcher.render(oc);
        device.println("</div>");

        device.println("<div>");
        OPane p = getActivePane();
        if (p != null) {
            p.render(oc);
        }
        device.println("</div>");
    }

    public OPane createSelectPane(String label, OWidget widget) {
        return new OSelectPane(label, widget);
    }

    /**
     * Wraps a widget that is already built as a pane; createChild returns that same instance every
     * time instead of building a new one.
     */
    private class OSelectPane extends OStatefulPane implements OPane {

        private OWidget widget;

        public OSelectPane(String name, OWidget widget) {
            setName(name);
            this.widget = widget;
        }

        public OWidget createChild(OrchidContext oc) {
            return widget;
        }
    }

    /**
     * Holds the dropdown and the Choose button; the button is also the submit trigger the handler
     * listens on.
     */
    protected class OSelectPaneSwitcher extends OWidgetBase {
        private OSelect paneSelect;
        private OSubmitButton chooseButton;
        
        public OSelectPaneSwitcher() {
            
        }
        public void initSelf(OrchidContext oc) throws OrchidException {
            paneSelect = new OSelect();
            addAndInitChild(oc, paneSelect);

            chooseButton = new OSubmitButton();
            chooseButton.setLabel(LocaleUtil.format( "cm.label.Choose", oc.getMessageBundle( ) ) );
            addAndInitChild(oc, chooseButton);
        }

        public SubmitEventTrigger getPaneSwitchTrigger() {
            return chooseButton;
        }

        public OSelect getPaneSelect() {
            return paneSelect;
        }

        public void localRender(OrchidContext oc) throws IOException,
                OrchidException {
            paneSelect.render(oc);
            chooseButton.render(oc);
        }
    }

}
