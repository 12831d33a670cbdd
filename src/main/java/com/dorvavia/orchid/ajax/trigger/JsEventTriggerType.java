/*
 * Enumerates the browser events an ajax trigger can listen for; each constant carries a script
 * function name, which toString returns instead of the constant name.
 */
package com.dorvavia.orchid.ajax.trigger;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public enum JsEventTriggerType {
    CLICK("addOnClickEvent"),
    CHANGE("addOnChangeEvent"),
    SCROLL_TO_BOTTOM("addOnScrollToBottomEvent"),
    KEY_DOWN("addOnKeyDownEvent"),
    KEY_PRESS("addOnKeyPressEvent"),
    KEY_UP("addOnKeyUpEvent");

    private final String _eventName;

    private JsEventTriggerType(String eventName) {
        _eventName = eventName;
    }

    @Override
    public String toString() {
        return _eventName;
    }
}
