/*
 * Base representation bean holding only a categorization, with a copy constructor and value-based
 * equality.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.UnifiedContent;

@PublicApi
public class UnifiedContentBean implements UnifiedContent {

	private Categorization categorization = null;

	public UnifiedContentBean() {

	}

	public UnifiedContentBean(UnifiedContent other) {
		// Stores the same Categorization reference as the source rather than a copy.
		this.categorization = other.getCategorization();
	}

	public Categorization getCategorization() {
		return this.categorization;
	}

	public void setCategorization(Categorization categorization) {
		this.categorization = categorization;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Computes 31 * 1 plus the categorization hash, so a null categorization hashes to 31.
		result = prime * result
				+ ((categorization == null) ? 0 : categorization.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact runtime classes means a subclass instance is never equal to a plain
		// UnifiedContentBean, even with equal categorizations.
		if (getClass() != obj.getClass())
			return false;
		UnifiedContentBean other = (UnifiedContentBean) obj;
		if (categorization == null) {
			if (other.categorization != null)
				return false;
		} else if (!categorization.equals(other.categorization))
			return false;
		return true;
	}

}
