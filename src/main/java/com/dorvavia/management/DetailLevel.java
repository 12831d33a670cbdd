package com.dorvavia.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A detail level for mbeans. Similar to the {@link java.util.logging.Level}
 */

@PublicApi
public class DetailLevel {
	
	/**
	 * OFF and ALL use the extreme int values, so they sit above and below every other level.
	 */
	public static final DetailLevel OFF = new DetailLevel("OFF", Integer.MAX_VALUE);
	
	//an extra level for top level status, for instance the attribute serving and connected in dorvavia services
	//for other components, such as HealthCheckRules might use this level differently.
	public static final DetailLevel TOP_LEVEL_STATUS = new DetailLevel("TOP_LEVEL_STATUS", 1000);
	
	//only a summary of the data in the MBean is returned(for instance version, lastLog(), ...)
	public static final DetailLevel SUMMARY = new DetailLevel("SUMMARY", 900);
	
	//an info log of what this bean(attributes in case we wrap a java bean) indicate
	public static final DetailLevel INFO = new DetailLevel("INFO", 800);
	
	//an dump of config and static stats(static attributes)
	public static final DetailLevel CONFIG = new DetailLevel("CONFIG", 700);
	
	//a log of many of the important operations(like a normal logger)
	public static final DetailLevel FINE = new DetailLevel("FINE", 500);
	
	//a log of all operations including caches lookups
	public static final DetailLevel FINER = new DetailLevel("FINER", 300);
	
	//a log of internal details(things that were done even in loops)
	public static final DetailLevel FINEST = new DetailLevel("FINEST", 200);
	
	public static final DetailLevel ALL = new DetailLevel("ALL", Integer.MIN_VALUE);
	
	/* This list has to contain all the constants given above */
	public final static DetailLevel[] ALL_LEVELS =
		new DetailLevel[] {OFF, TOP_LEVEL_STATUS, SUMMARY, INFO, CONFIG, FINE, FINER, FINEST, ALL};
	
	private final String _name;
	
	private final int _value;
	
	private DetailLevel(String name, int value){
		_name = name;
		_value = value;
	}
	
	public int intValue(){
		return _value;
	}
	
	public String toString(){
		return _name;
	}
	
	/**
	 * Only the private constructor creates instances, so identity is enough. hashCode uses the
	 * value, which is consistent with this because each value belongs to one instance.
	 */
	public boolean equals(Object o){
		return this == o;
	}
	
	public int hashCode(){
		return _value;
	}

	/**
	 * Case-sensitive exact match on the name. An unknown or null name returns null.
	 */
	public static DetailLevel parseLevel(String name){
		for (int i = 0; i < ALL_LEVELS.length; i++)
			if (ALL_LEVELS[i]._name.equals(name))
				return ALL_LEVELS[i];
		return null;
	}
}
