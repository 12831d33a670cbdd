/*
 * Marks a component that is started through start().
 */
package com.dorvavia.pear;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Startable
{
    public void start() throws Exception;
}
