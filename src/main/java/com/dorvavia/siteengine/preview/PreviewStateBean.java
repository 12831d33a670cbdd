/*
 * Plain holder for a SlotStateBean and a map of maps keyed by strings, used for editables. The
 * setters store the given references as they are, and the getters return them the same way.
 */
package com.dorvavia.siteengine.preview;

import java.util.Map;

public class PreviewStateBean {

    private SlotStateBean _slotStateBean;
    private Map<String, Map<String, Object>> _editablesMap;

    public PreviewStateBean() {
    }

    public void setSlotStateBean(SlotStateBean slotStateBean) {
        _slotStateBean = slotStateBean;
    }

    public SlotStateBean getSlotStateBean() {
        return _slotStateBean;
    }

    public Map<String,Map<String, Object>> getEditablesMap() {
        return _editablesMap;
    }

    public void setEditablesMap(Map<String, Map<String, Object>> editablesMap) {
        _editablesMap = editablesMap;
    }

}
