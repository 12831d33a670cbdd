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
public class OAjaxTriggerOnClick extends OAjaxTrigger {
    /**
     * Sets no trigger type, unlike the widget constructor, which always binds to CLICK.
     */
    public OAjaxTriggerOnClick() {
        super();
    }
    
    public OAjaxTriggerOnClick(OWidget triggerWidget)
            throws OrchidException {
        super(triggerWidget);
        setJsEventTriggerType(JsEventTriggerType.CLICK);
    }
}
