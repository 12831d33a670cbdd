/*
 * Custom event that adds two plain properties to CustomEvent: a content id string and a boolean
 * telling whether that content should be selected.
 */
package com.dorvavia.orchid.ajax.event;

public class CategoryTreeSelectEvent extends CustomEvent {

	/**
	 * Defaults to false until the setter is called.
	 */
	private boolean shouldBeSelected;
	private String contentId;

	public boolean isShouldBeSelected() {
		return shouldBeSelected;
	}
	public void setShouldBeSelected(boolean shouldBeSelected) {
		this.shouldBeSelected = shouldBeSelected;
	}
	
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	
	public String getContentId() {
		return contentId;
	}
	
}
