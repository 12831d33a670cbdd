package com.dorvavia.siteengine.preview;

import java.util.ArrayList;
import java.util.List;

/**
 * One slot on a preview page: the content holding it, the slot's child policy name and the
 * content id strings of its elements in order.
 */
public class SlotBean {

    private String _contentId;
    private String _slotId;
    private List<String> _elements = new ArrayList<String>();

    public SlotBean() {
    }

    public String getContentId() {
        return _contentId;
    }

    public void setContentId(String contentId) {
        _contentId = contentId;
    }

    public String getSlotId() {
        return _slotId;
    }

    public void setSlotId(String slotId) {
        _slotId = slotId;
    }

    public List<String> getElements() {
        return _elements;
    }

    public void setElements(List<String> elements) {
        _elements = elements;
    }
}
