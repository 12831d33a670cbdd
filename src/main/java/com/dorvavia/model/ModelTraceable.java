package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Something whose model accesses can be listened to.
 */
@PublicApi
public interface ModelTraceable
{
    public void addModelTraceableListener(ModelTraceableListener l);

    public void removeModelTraceableListener(ModelTraceableListener l);
}
