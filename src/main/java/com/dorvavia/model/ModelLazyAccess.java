package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A Model that can hand out an attribute without evaluating a lazy value.
 */
@PublicApi
public interface ModelLazyAccess
{
    public Object getAttributeNoEval(String name);
}
