/*
 * Reads the memory and persistent ContentDataMisses counters through the lenient lookup and wraps
 * them in a MissRate. The defaults are -1L because the results are cast to Long, and a boxed
 * Integer default would fail that cast.
 */
package com.dorvavia.management.troubleshooting.cmclient.cache;

import com.dorvavia.common.lang.CurrentTimeProvider;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.troubleshooting.MBeanAttributeCollector;
import com.dorvavia.management.troubleshooting.util.MBeanAttributeHelper;

public class MissRateSampler extends MBeanAttributeCollector {

	private final CurrentTimeProvider timeProvider;

	public MissRateSampler(CurrentTimeProvider timeProvider, MBeanAttributeHelper mbeanAttributeHelper) {
		super(mbeanAttributeHelper);
		this.timeProvider = timeProvider;
	}

	public MissRate getMissRates() {
		return new MissRate(
				timeProvider,
				(Long) tryAttribute(DetailLevel.FINE, "ContentCache", "MemoryContentDataCache", "ContentDataMisses", -1L),
				(Long) tryAttribute(DetailLevel.FINE, "ContentCache", "PersistentContentDataCache", "ContentDataMisses", -1L));
	}
}
