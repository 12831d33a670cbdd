package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A ModelDomain that acts on behalf of a caller.
 */
@PublicApi
public interface ModelDomainWithCaller extends ModelDomain
{
    public void setCaller(Object caller);

    public Object getCaller();
}
