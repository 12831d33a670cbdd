/*
 * Gives access to a trigger's event listeners of a given listener class.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

@PublicApi
public interface EventTrigger {
    public List getEventListeners(Class listenerClass);
}
