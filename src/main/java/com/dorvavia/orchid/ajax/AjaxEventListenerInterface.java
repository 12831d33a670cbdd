/*
 * Marker interface that places ajax listeners under OrchidEventListener without adding methods.
 */
package com.dorvavia.orchid.ajax;

import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface AjaxEventListenerInterface extends OrchidEventListener
{

}
