/*
 * Marker interface extended by the listener interfaces here; it declares no methods.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.EventListener;

@PublicApi
public interface OrchidEventListener extends EventListener {

}
