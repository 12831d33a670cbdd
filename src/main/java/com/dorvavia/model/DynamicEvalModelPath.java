/*
 * Binds a model, a path and a separator so that get and set read or write the value at that path
 * through ModelPathUtil on every call, with no caching.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DynamicEvalModelPath
    implements DynamicEval
{
    public DynamicEvalModelPath(Model model, String path, String separatorChar) {
        _model = model;
        _path  = path;
        _separatorChar = separatorChar;
    }

    public Object get() {
        return ModelPathUtil.get(_model, _path, _separatorChar);
    }

    public void set(Object value) {
        ModelPathUtil.set(_model, _path, _separatorChar, value);
    }

    protected Model _model;
    protected String _path;
    protected String _separatorChar;
}
