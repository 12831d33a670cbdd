/*
 * Tree event that carries a node id and whether that node should end up expanded or contracted.
 */
package com.dorvavia.orchid.widget;

public class ExpandEvent extends AjaxTreeEvent {
	private boolean shouldBeExpanded;
	private String nodeId;

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setShouldBeExpanded(boolean shouldBeExpanded) {
		this.shouldBeExpanded = shouldBeExpanded;
	}

	public boolean isShouldBeExpanded() {
		return shouldBeExpanded;
	}
}
