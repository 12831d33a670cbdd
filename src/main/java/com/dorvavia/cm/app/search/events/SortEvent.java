package com.dorvavia.cm.app.search.events;

import com.dorvavia.orchid.ajax.event.CustomEvent;

/**
 * Event triggered when a search result column header is clicked: the field to sort on and the direction.
 */
public class SortEvent extends CustomEvent {

	private String fieldName;
	private boolean desc;

	public SortEvent() {
	}

	public SortEvent(String fieldName, boolean desc) {
		this.fieldName = fieldName;
		this.desc = desc;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public boolean isDesc() {
		return desc;
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}
}
