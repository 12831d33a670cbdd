/*
 * Plain holder of list-typed properties, with a getter and setter for each. Equality and hashing
 * cover all seven fields, so a bean built from configuration can be compared with one built by
 * hand.
 */
package com.dorvavia.application.config.model.models;

import java.util.Arrays;
import java.util.List;

/**
 * Lists of every element kind ModelConfig resolves: strings, beans, bounded wildcards (upper
 * bound gives SimpleBean, lower bound and raw give "?"), an array and a list subclass.
 */
public class ListBean {
	private List<String> strings;
	private List<SimpleBean> beans;
	private List<? extends SimpleBean> upper;
	private List<? super SimpleBean> lower;
	@SuppressWarnings("rawtypes")
	private List unknowns;
	private SimpleBean[] array;
	private CustomListBean custom;

	public List<String> getStrings() {
		return strings;
	}

	public void setStrings(List<String> strings) {
		this.strings = strings;
	}

	public List<SimpleBean> getBeans() {
		return beans;
	}

	public void setBeans(List<SimpleBean> beans) {
		this.beans = beans;
	}

	public List<? extends SimpleBean> getUpper() {
		return upper;
	}

	public void setUpper(List<? extends SimpleBean> upper) {
		this.upper = upper;
	}

	public List<? super SimpleBean> getLower() {
		return lower;
	}

	public void setLower(List<? super SimpleBean> lower) {
		this.lower = lower;
	}

	@SuppressWarnings("rawtypes")
	public List getUnknowns() {
		return unknowns;
	}

	@SuppressWarnings("rawtypes")
	public void setUnknowns(List unknowns) {
		this.unknowns = unknowns;
	}

	public SimpleBean[] getArray() {
		return array;
	}

	public void setArray(SimpleBean[] array) {
		this.array = array;
	}

	public CustomListBean getCustom() {
		return custom;
	}

	public void setCustom(CustomListBean custom) {
		this.custom = custom;
	}

	@Override
	public String toString() {
		return "ListBean [strings=" + strings + ", beans=" + beans + ", upper=" + upper
				+ ", lower=" + lower + ", unknowns=" + unknowns + ", array="
				+ Arrays.toString(array) + ", custom=" + custom + "]";
	}

	@Override
	public int hashCode() {
		// The array's content hash is boxed into the Object array because an array's own hashCode
		// depends on identity; two beans with equal arrays thus hash alike, matching Arrays.equals
		// in equals.
		return Arrays.hashCode(new Object[] { strings, beans, upper, lower, unknowns,
				Arrays.hashCode(array), custom });
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ListBean other = (ListBean) obj;
		// Lists and the custom bean go through eq, which treats two nulls as equal and a null
		// against a value as unequal; the array alone needs Arrays.equals to compare it element by
		// element.
		return eq(strings, other.strings) && eq(beans, other.beans) && eq(upper, other.upper)
				&& eq(lower, other.lower) && eq(unknowns, other.unknowns)
				&& Arrays.equals(array, other.array) && eq(custom, other.custom);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
