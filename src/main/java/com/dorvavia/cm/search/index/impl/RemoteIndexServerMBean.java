/*
 * Management interface that adds the RMI export port of RemoteIndexServer.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.pear.management.DorvaviaMBean;

public interface RemoteIndexServerMBean extends DorvaviaMBean{
	public int getRMIServerPort();
}
