/*
 * Extends the read side of version handling with one write method, which sets a metadata component
 * value by group and name.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface VersionAware extends VersionReadAware
{
    void setMetaDataComponent(String mdCompGroup, String mdCompName, String mdCompValue)
        throws CMException;
}
