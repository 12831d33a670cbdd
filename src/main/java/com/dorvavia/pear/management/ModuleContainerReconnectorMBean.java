/*
 * Exposes the reconnect flag and the back-off in milliseconds as read-only management attributes.
 */
package com.dorvavia.pear.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ModuleContainerReconnectorMBean extends DorvaviaMBean
{
    public boolean getNeedsReconnect();

    public int getBackOffTimeMillis();
}
