/*
 * Creates bean instances through the Guice injector, turning a missing or invalid binding
 * (ConfigurationException) into a null result instead of an exception.
 */
package com.dorvavia.unified.content.impl;

import com.google.inject.ConfigurationException;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dorvavia.model.impl.BeanInstanceProvider;

public class BeanInstanceProviderGuice implements BeanInstanceProvider {
	Injector injector;

	@Inject
	public BeanInstanceProviderGuice(Injector injector) {
		this.injector = injector;
	}

	@Override
	public Object newInstance(Class<?> bean) {
		try {
			return injector.getInstance(bean);
		} catch (ConfigurationException e) {
			return null;
		}
	}
}
