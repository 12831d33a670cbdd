package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ModelStore whose attributes can also be kept in named groups.
 */
@PublicApi
public interface ModelStoreGrouped extends ModelStore
{
    public Object getAttribute(ModelType mt, String groupName, String name, ModelType valueMt);

    public void setAttribute(ModelType mt, String groupName, String name, Object value, ModelType valueMt);

    public String[] getAttributeNames(String groupName);

    public void clear(String groupName);
}
