/*
 * Wraps a LazyEval whose result is the Model to delegate to. The inherited delegate starts null,
 * and each overridden method sets it from get() before forwarding. Equality and hash follow the
 * LazyEval. Methods not overridden here, such as getId, getPath and getModel, use whichever Model
 * was last fetched.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ModelLazyEval extends ModelIntercepting {
    protected LazyEval _lazyEval;

    public ModelLazyEval(LazyEval lazyEval) {
        super(null);
        _lazyEval = lazyEval;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ModelLazyEval)) {
            return false;
        }
        ModelLazyEval other = (ModelLazyEval) o;
        return _lazyEval.equals(other._lazyEval);
    }

    public int hashCode() {
        return _lazyEval.hashCode();
    }

    public String[] getAttributeNames() {
        // get() is called on every access; whether it recomputes is up to the LazyEval.
        _model = (Model) _lazyEval.get();
        return super.getAttributeNames();
    }

    public Object getAttribute(String name) {
        _model = (Model) _lazyEval.get();
        return super.getAttribute(name);
    }

    public Object getChild(String name) {
        _model = (Model) _lazyEval.get();
        return super.getChild(name);
    }

    public void setAttribute(String name, Object value) {
        _model = (Model) _lazyEval.get();
        super.setAttribute(name, value);
    }

    public void setChild(String name, Object child) {
        _model = (Model) _lazyEval.get();
        super.setChild(name, child);
    }

    public ModelType getModelType() {
        _model = (Model) _lazyEval.get();
        return _model.getModelType();
    }
}
