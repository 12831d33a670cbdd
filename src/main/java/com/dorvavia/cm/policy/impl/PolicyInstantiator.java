/*
 * Creates an object from a class name; failures surface as the declared checked exceptions.
 */
package com.dorvavia.cm.policy.impl;

public interface PolicyInstantiator {
	public Object createInstance(String classname)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException ;
}
