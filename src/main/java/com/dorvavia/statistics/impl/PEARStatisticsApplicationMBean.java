/*
 * Management interface for the statistics application, adding nothing to its parent.
 */
package com.dorvavia.statistics.impl;

import com.dorvavia.pear.PEARApplicationMBean;

public interface PEARStatisticsApplicationMBean
	extends PEARApplicationMBean
{
}
