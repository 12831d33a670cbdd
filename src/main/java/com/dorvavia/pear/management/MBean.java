package com.dorvavia.pear.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Marker interface for all MBeans managed by the application.
 *
 */
@PublicApi
public interface MBean
{
}
