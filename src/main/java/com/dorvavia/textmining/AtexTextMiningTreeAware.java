/*
 * Adds a child category prefix and a choice of raw identifiers.
 */
package com.dorvavia.textmining;

public interface AtexTextMiningTreeAware extends AtexTextMiningAware {
	public String getTextMiningChildCategoryPrefix();

	public boolean useRawTextMiningIdentifiers();
}
