/*
 * Stands in for a ManagedBeanRegistry without storing anything: each register or unregister call
 * only logs the bean name.
 */
package com.dorvavia.management;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class NullManagedBeanRegistry implements ManagedBeanRegistry {

	private static final Logger LOG = LogUtil.getLog();
	/**
	 * The level the caller chose for both the register and the unregister messages.
	 */
	private final Level _logLevel;

	public NullManagedBeanRegistry(Level logLevel)
	{
		_logLevel = logLevel;
	}
	
	public boolean registerManagedBean(
			ManagedBeanName managedBeanName,
			Object managedBean, Class managedBeanInterface) throws Exception
	{
		LOG.log(_logLevel, "Null registry not registring bean with name '" + managedBeanName + "'.");
		// Reports success, so callers treat the bean as registered even though nothing was stored.
		return true;
	}

	public void unregisterManagedBean(ManagedBeanName managedBeanName)
			throws Exception
	{
		LOG.log(_logLevel, "Null registry not unregistring bean with name '"+managedBeanName+"'.");
	}

}
