/*
 * Ajax trigger whose firing event is chosen by the caller, attached either to a widget or to an
 * element identified only by its id.
 */
package com.dorvavia.orchid.ajax.trigger;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OAjaxTriggerOnEvent extends OAjaxTrigger {

    /**
     * Use this constructor to fire custom events on the element with id 'elementId'
     */
    public OAjaxTriggerOnEvent(String elementId, JsEventTriggerType jsEventTriggerType) throws OrchidException {
        super(elementId);
        // The event type is set only after the superclass constructor has bound the trigger to its
        // element.
        setJsEventTriggerType(jsEventTriggerType);
    }

    public OAjaxTriggerOnEvent(OWidget triggerWidget, JsEventTriggerType jsEventTriggerType) throws OrchidException {
        super(triggerWidget);
        setJsEventTriggerType(jsEventTriggerType);
    }

}
