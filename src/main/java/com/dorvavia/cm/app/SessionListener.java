/*
 * Callback interface that receives SessionEvent objects through processEvent.
 */
package com.dorvavia.cm.app;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SessionListener {
    public void processEvent(SessionEvent event);

}
