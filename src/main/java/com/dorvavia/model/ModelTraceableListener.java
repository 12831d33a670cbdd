/*
 * Callbacks for traced model reads and writes; each call receives the model's id and path, the
 * name involved and the value.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Told of each traced model access.
 */
@PublicApi
public interface ModelTraceableListener
{
    public void eventGetAttribute(Object id, String modelPath, String name, Object value);

    public void eventSetAttribute(Object id, String modelPath, String name, Object value);

    public void eventGetChild(Object id, String modelPath, String name, Object value);

    public void eventSetChild(Object id, String modelPath, String name, Object value);

    /**
     * The key is typed Object rather than String, so map keys of any type can be reported.
     */
    public void eventMapGet(Object id, String modelPath, Object name, Object value);
}
