/*
 * A list of SimpleBean elements that also carries three bean properties, each typed as one of its
 * own nested subclasses. The subclasses differ only in their declared supertypes: one adds
 * nothing, one also implements Callable<Void>, and one is generic and implements Callable<T>. Both
 * call methods just return null. Because every property type is itself a CustomListBean subtype,
 * instances can nest to any depth.
 */
package com.dorvavia.application.config.model.models;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class CustomListBean extends ArrayList<SimpleBean> {

	public static class NestedListBean extends CustomListBean { }
	
	public static class InterfaceListBean extends CustomListBean implements
			Callable<Void> {

		public Void call() throws Exception {
			return null;
		}

	}

	public static class ParameterizedListBean<T> extends CustomListBean implements
		Callable<T> {

		public T call() throws Exception {
			return null;
		}

	}

	private NestedListBean nested;

	private InterfaceListBean interfaced;
	
	private ParameterizedListBean<Object> parameterized;

	public NestedListBean getNested() {
		return nested;
	}

	public void setNested(NestedListBean nested) {
		this.nested = nested;
	}

	public InterfaceListBean getInterfaced() {
		return interfaced;
	}

	public void setInterfaced(InterfaceListBean interfaced) {
		this.interfaced = interfaced;
	}
	
	public ParameterizedListBean<Object> getParameterized() {
		return parameterized;
	}

	public void setParameterized(ParameterizedListBean<Object> parameterized) {
		this.parameterized = parameterized;
	}
}
