/*
 * Binds a JavaScript function to the keyboard shortcut configured for an action kind and marks the
 * related widget's tooltip with the key. The function either comes ready-made or is encoded from
 * event data. addShortcut looks up the shortcut description by the action's string form and, only
 * if one exists, registers the function with the shortcuts widget under that same string and
 * appends the key to the widget's title.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.impl.KindOfAction;
import com.dorvavia.cm.app.util.KeyboardShortcutsDefinition;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OInput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.impl.OKeyboardShortcuts;

/**
 * This class is used to {@link #addShortcut(OrchidContext)} a keyboard shortcut
 * for a given action. It is also used to update the tooltip of the given widget.
 * The <code>jsFunction</code> is registered for the shortcut of the action.
 */
public class ShortcutForAction {
    
    private final String jsFunction;

    private final OWidget widget;
    
    private final KeyboardShortcutsDefinition shortCutDefinitions;

    private final OKeyboardShortcuts keyboardShortcutsWidget;

    private final KindOfAction action;

    public ShortcutForAction(
            KindOfAction action,
            EventData actionEventData, 
            OWidget widget, 
            OKeyboardShortcuts keyboardShortcutsWidget, 
            OrchidContext oc) throws OrchidException {
        
        // Encodes the event data into a JavaScript function string with EventDataCodec and
        // delegates to the other constructor.
        this(action, EventDataCodec.encodeJS(actionEventData).getJSF(), widget, keyboardShortcutsWidget, oc);
    }

    public ShortcutForAction(
            KindOfAction action,
            String jsFunction, 
            OWidget widget, 
            OKeyboardShortcuts keyboardShortcutsWidget, 
            OrchidContext oc) throws OrchidException {
        
        this.keyboardShortcutsWidget = keyboardShortcutsWidget;

        // A new KeyboardShortcutsDefinition is built from the context for each instance.
        this.shortCutDefinitions = new KeyboardShortcutsDefinition(oc);

        this.action = action;
        this.jsFunction = jsFunction;
        this.widget = widget;
    }

    public KindOfAction getKindOfAction() {
        return action;
    }

    public String getJsFunction() {
        return jsFunction;
    }
    
    public OWidget getWidget() {
        return widget;
    }
        
    /**
     * Add keyboard shortcut if configured. Update tooltip of widget if configured.
     * 
     * @param oc the context.
     */
    public void addShortcut(OrchidContext oc) {
        // add shortcut
        String kind = action.toString();
 
        // A null description means no shortcut is configured for this kind; then nothing is
        // registered and no tooltip changes.
        String shortcutKey = shortCutDefinitions.getShortcutDescription(kind, oc);

        if (shortcutKey != null) {
            keyboardShortcutsWidget.registerListenerFunction(getKindOfAction().toString(), jsFunction);
            addTooltipToButton(shortcutKey, oc);
        }
    }

    public void addTooltipToButton(String shortcutKey, OrchidContext oc) {
        OWidget widget = getWidget();

        // Example: the title "Save" with the key "Ctrl+S" becomes "Save [Ctrl+S]"; each call
        // appends another bracketed key.
        String keyTip = " [" + shortcutKey + "]";
        
        // Only frame event links, buttons and inputs get the tip; other widget types stay
        // unchanged, though addShortcut still registers their shortcut.
        if (widget instanceof OFrameEventLink) {
            OFrameEventLink frameWidget = (OFrameEventLink) widget;
            frameWidget.setTitle(StringUtil.notEmpty(frameWidget.getTitle(), "") + keyTip);
        } else if (widget instanceof OButton) {
            OButton imageWidget = (OButton) widget;
            imageWidget.setTitle(StringUtil.notEmpty(imageWidget.getTitle(), "") + keyTip);
        } else if (widget instanceof OInput) {
            OInput linkWidget = (OInput) widget;
            linkWidget.setTitle(StringUtil.notEmpty(linkWidget.getTitle(), "") + keyTip);
        }
    }    
}
