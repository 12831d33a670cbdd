package com.dorvavia.orchid.ajax.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Standard event sent when a key is pressed; the event type alone marks it.
 */
@PublicApi
public class KeyEvent extends StandardAjaxEvent {
}
