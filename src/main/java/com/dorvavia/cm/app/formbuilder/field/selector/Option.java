/*
 * Pairs one selector option policy with a selected flag fixed at construction; the label is read
 * from the policy on every getLabel call.
 */
package com.dorvavia.cm.app.formbuilder.field.selector;

import com.dorvavia.cm.client.CMException;

public class Option {
	private SelectorOptionPolicy selectOptionPolicy;
	private boolean selected = false;

	public Option(SelectorOptionPolicy selectOptionPolicy, boolean selected) {
	    this.selectOptionPolicy = selectOptionPolicy;
		this.selected = selected;
	}

	public String getLabel() throws CMException {
		return this.selectOptionPolicy.getLabel();
	}
	
	public boolean isSelected() throws CMException {
		return this.selected;
	}

}
