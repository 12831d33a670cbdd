package com.dorvavia.siteengine.preview;

import java.util.ArrayList;
import java.util.List;

/**
 * The slots changed on an interactive preview page, as sent by the client on commit.
 */
public class SlotStateBean {

    private List<SlotBean> _slots = new ArrayList<SlotBean>();

    public SlotStateBean() {
    }

    public List<SlotBean> getSlots() {
        return _slots;
    }

    public void setSlots(List<SlotBean> slots) {
        _slots = slots;
    }
}
