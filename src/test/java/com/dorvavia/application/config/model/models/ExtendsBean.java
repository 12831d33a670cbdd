/*
 * Adds one string property to SimpleBean and folds it into toString, hashCode and equals on top of
 * the inherited name and age.
 */
package com.dorvavia.application.config.model.models;

/**
 * A SimpleBean with an extra value, that also is an InterfaceBean.
 */
public class ExtendsBean extends SimpleBean implements InterfaceBean {
	private String value;

	public ExtendsBean() {
	}

	public ExtendsBean(String name, int age, String value) {
		super(name, age);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return super.toString() + " [value=" + value + "]";
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + ((value == null) ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		// The cast holds because SimpleBean.equals has already returned false unless both objects
		// are of the same class.
		ExtendsBean other = (ExtendsBean) obj;
		return value == null ? other.value == null : value.equals(other.value);
	}
}
