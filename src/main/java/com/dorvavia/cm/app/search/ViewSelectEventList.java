package com.dorvavia.cm.app.search;

/**
 * Event triggered when the list view is selected.
 */
public class ViewSelectEventList extends ViewSelectEvent{
}
