package com.dorvavia.statistics.message;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgComputer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/** 
 * Generic computer class. Derived classes have to implement compute() to
 * have anything to do.
 * 
 * configure() reads type values from the 'types' configuration, separated by
 * ','.
 */
public abstract class LogMsgComputerGeneric implements LogMsgComputer {

	protected static final String CLASS = LogMsgComputerGeneric.class
			.getName();

	protected final static Logger logger = Logger.getLogger(CLASS);

	/** Property map. */
	HashMap props = new HashMap();

	/** Name of the computer. */
	String name;

	/** Types that we can handle. */
	List types;

	public LogMsgComputerGeneric() {
	}

	/**
	 * configure() runs here, before any subclass field initializers, so an override must not
	 * depend on subclass fields.
	 */
	public LogMsgComputerGeneric(GenericConfiguration config) {
		configure(config);
	}

	/** @see LogMsgComputer */
	public void configure(GenericConfiguration config) {
		Enumeration properties = config.getPropertyNames();

		// Read name and properties

		name = config.getProperty("computerName");
		// Every property, including computerName and types, is also copied into props. props is
		// never cleared, so a repeated configure() keeps keys from earlier configurations.
		while (properties.hasMoreElements()) {
			String name = (String) properties.nextElement();
			props.put(name, config.getProperty(name));
		}

		// Construct types

		types = new ArrayList();
		// A missing 'types' property leaves an empty list rather than null. Each configure()
		// replaces the list.
		String typesString = config.getProperty("types");
		if (typesString != null) {
			String typesArr[] = StringUtil.split(typesString, ',');
			for (int i = 0; i < typesArr.length; i++)
				types.add(typesArr[i]);
		}
	}

	/**
	 * @see com.dorvavia.statistics.message.logging.LogMsgComputer#getTypes()
	 */
	@Override
	public Iterator getTypes() {
		logger.entering(CLASS, "getTypes");
		logger.exiting(CLASS, "getTypes", types);
		// Only valid after configure() has run, since types stays null with the no-arg
		// constructor.
		return types.iterator();
	}

	/** @see LogMsgComputer */
	@Override
	public String getName() {
		logger.entering(CLASS, "getName");
		logger.exiting(CLASS, "getName", name);
		return name;
	}

	/** @see LogMsgComputer */
	@Override
	public abstract Object compute(String type, LogMsg msg)
			throws NoSuchFieldException;

	/**
	 * Sets the value of a property that is used by the computer.
	 * 
	 * @param name
	 *            the name of the property
	 * @param value
	 *            the value
	 */
	@Override
	public void setProperty(String name, String value) {
		props.put(name, value);
	}

}
