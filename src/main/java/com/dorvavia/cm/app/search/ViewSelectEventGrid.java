package com.dorvavia.cm.app.search;

/**
 * Event triggered when the grid view is selected.
 */
public class ViewSelectEventGrid extends ViewSelectEvent {
   
}
