package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A value that is evaluated when first asked for, and optionally remembered.
 */
@PublicApi
public interface LazyEval
{
    public void eval();

    public Object get();

    public boolean isRememberEvalValue();

    public void setRememberEvalValue(boolean rememberValue);
}
