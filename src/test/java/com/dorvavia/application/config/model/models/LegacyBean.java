/*
 * Stores one List<String>, settable through setTyped or the raw setUntyped, which skips element
 * type checks.
 */
package com.dorvavia.application.config.model.models;

import java.util.List;

public class LegacyBean {
	private List<String> typed;

	public List<String> getTyped() {
		return typed;
	}

	public void setTyped(List<String> typed) {
		this.typed = typed;
	}

	@SuppressWarnings("unchecked")
	public void setUntyped(List untyped) {
		typed = untyped;
	}
}
