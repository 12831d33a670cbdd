/*
 * Base class for custom events that act on one tree node, identified by a node id that subclasses
 * store.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.ajax.event.CustomEvent;

public abstract class AjaxTreeEvent extends CustomEvent {
	public abstract void setNodeId(String nodeId);

	public abstract String getNodeId();
}
