package com.dorvavia.cm.app.search;

import com.dorvavia.orchid.ajax.event.CustomEvent;

/**
 * Event triggered when a search result view is selected.
 */
public class ViewSelectEvent extends CustomEvent {
}
