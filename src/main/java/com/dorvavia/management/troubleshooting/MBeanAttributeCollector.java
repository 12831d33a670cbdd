/*
 * Base class for collectors that read single MBean attributes through the MBeanAttributeHelper
 * their subclasses share. The strict form passes every JMX failure to the caller. The lenient form
 * turns any failure into a caller-chosen default and logs it at INFO, so a collector can still
 * build its result when an attribute is absent.
 */
package com.dorvavia.management.troubleshooting;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.troubleshooting.util.MBeanAttributeHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public abstract class MBeanAttributeCollector {
	private static final Logger LOG = LogUtil.getLog();

	protected final MBeanAttributeHelper _mbeanAttributeHelper;

	public MBeanAttributeCollector(MBeanAttributeHelper mbeanAttributeHelper) {
		_mbeanAttributeHelper = mbeanAttributeHelper;
	}

	/**
	 * Subclasses call this form when a failure should change what they do next, such as retrying
	 * under another attribute name.
	 */
	protected Object tryAttribute(DetailLevel level, String subsystem, String mbeanName, String attributeName)
			throws InstanceNotFoundException, AttributeNotFoundException, MalformedObjectNameException, ReflectionException, MBeanException {
		return _mbeanAttributeHelper.getMBeanAttribute(level, subsystem, mbeanName, attributeName);
	}

	protected Object tryAttribute(DetailLevel level, String subsystem, String mbeanName, String attributeName,
	                              Object defaultValue) {

		try {
			return tryAttribute(level, subsystem, mbeanName, attributeName);

		} catch (Exception e) {
			LOG.log(Level.INFO, "Unable to find MBean attribute '" + attributeName + "'.\n" + e.getMessage() +
			                    "\nThis is totally harmless, the only implication is that the value won't show up in the troubleshooter.");
			return defaultValue;
		}
	}
}
