/*
 * Deprecated ajax trigger preset to the scroll-to-bottom event, attachable either to a widget or
 * to an element named by its id.
 */
package com.dorvavia.orchid.ajax.trigger;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * When triggered will make an ajax request and replace element with id target with the
 * action response.
 */
@Deprecated
@PublicApi
public class OAjaxTriggerOnScrollToBottom extends OAjaxTrigger {
    /**
     * Fixed so that serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = -2128448694415399563L;

    public OAjaxTriggerOnScrollToBottom() {
        // Unlike the other two constructors, this one does not set the scroll-to-bottom event
        // type.
        super();
    }
    
    public OAjaxTriggerOnScrollToBottom(String elementId) throws OrchidException {
        super(elementId);
        setJsEventTriggerType(JsEventTriggerType.SCROLL_TO_BOTTOM);
    }
    
    public OAjaxTriggerOnScrollToBottom(OWidget triggerWidget) throws OrchidException {
        super(triggerWidget);
        setJsEventTriggerType(JsEventTriggerType.SCROLL_TO_BOTTOM);
    }
}
