/*
 * Carries an ajax tree selection event: the id of the target node and whether that node should
 * become selected, each held in its own field with plain accessors.
 */
package com.dorvavia.orchid.widget;

public class SelectEvent extends AjaxTreeEvent {
    private boolean shouldBeSelected;
    private String nodeId;

    @Override
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    public boolean isShouldBeSelected() {
        return shouldBeSelected;
    }

    public void setShouldBeSelected(boolean shouldBeSelected) {
        this.shouldBeSelected = shouldBeSelected;
    }
}
