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
public class OAjaxTriggerOnChange extends OAjaxTrigger {
    public OAjaxTriggerOnChange(OWidget triggerWidget)
            throws OrchidException {
        super(triggerWidget);

        // Fixes the event to CHANGE. Without this call the trigger keeps whatever type the
        // superclass constructor leaves.
        setJsEventTriggerType(JsEventTriggerType.CHANGE);
    }


}
