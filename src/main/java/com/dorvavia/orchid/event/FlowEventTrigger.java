/*
 * Trigger that holds flow event listeners, accepts new ones and exposes its parent widget.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

@PublicApi
public interface FlowEventTrigger extends EventTrigger {

    public List getFlowEventListeners();
    
    public void addFlowEventListener(FlowEventListener listener);

    public OWidget getParent();
    
}
