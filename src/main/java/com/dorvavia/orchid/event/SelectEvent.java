/*
 * Widget event carrying the selected item as a string, which stays null until setSelected is
 * called.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SelectEvent extends OrchidEvent {

    private String selected;

    public SelectEvent(OWidget source) {
        super(source);
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

}
