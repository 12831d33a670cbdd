package com.dorvavia.orchid.ajax.impl;

import java.io.Serializable;

/**
 * The form fields sent with an Ajax event: parallel arrays of names and values, a name may repeat.
 */
public class FormContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String[] names;
	private String[] values;

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
