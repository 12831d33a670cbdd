/*
 * Carries a facet name, a value and an add-or-remove flag as a plain bean event.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.orchid.ajax.event.CustomEvent;

/**
 * Event triggered when a facet value is chosen, or removed when remove is set.
 */
public class FacetEvent extends CustomEvent {

	private String facetName;
	private String facetValue;
	private boolean remove;

	/**
	 * Leaves both strings null and remove false until the setters fill them in.
	 */
	public FacetEvent() {
	}

	public FacetEvent(String facetName, String facetValue, boolean remove) {
		this.facetName = facetName;
		this.facetValue = facetValue;
		this.remove = remove;
	}

	public String getFacetName() {
		return facetName;
	}

	public void setFacetName(String facetName) {
		this.facetName = facetName;
	}

	public String getFacetValue() {
		return facetValue;
	}

	public void setFacetValue(String facetValue) {
		this.facetValue = facetValue;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}
}
