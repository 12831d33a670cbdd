/*
 * Supplies candidate completion strings for a given input text.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface CompletionModel {
	public String[] getCompletions(String text);
}
