package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A store that can list the names of the attributes it holds.
 */
@PublicApi
public interface ModelAttributeList
{
    public String[] getAttributeNames();
}
