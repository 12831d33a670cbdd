/*
 * A Map.Entry whose getValue evaluates a LazyEval once and stores the result in place of the
 * LazyEval. A DynamicEval is evaluated on every call and is never stored. Equality and hashing use
 * only the key, so entries with equal keys but different values compare equal.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * A Map.Entry which handles LazyEvals so the instanceof is correct in the
 * getValue call.
 */
@PublicApi
public class MapEntryLazyAware
    implements Map.Entry
{
    /**
     * Placeholder that ModelAsMap stores for attributes it has not yet read. fixValue replaces it
     * with the model's real attribute.
     */
    public static final String DUMMY_ATTRIBUTE = "jhsdgfywgfbcwwhucbwvreocvcvcgwyefgweghlc wekljfweydgqwudfyweashdg";

    protected Object _key;

    protected Object _value;

    public MapEntryLazyAware(Object key, Object value)
    {
        _key = key;
        _value = value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MapEntryLazyAware))
            return false;
        final MapEntryLazyAware other = (MapEntryLazyAware)o;
        if (!other.getKey().equals(getKey()))
            return false;
        return true;
    }

    public int hashCode()
    {
        return _key.hashCode();
    }

    public Object getKey()
    {
        return _key;
    }

    public Object getValue()
    {
        if (_value instanceof LazyEval) {
            _value = ModelUtil.evalIfNeeded(_value);
        } else if (_value instanceof DynamicEval) {
            return ((DynamicEval)_value).get();
        }
        return _value;
    }

    public Object setValue(Object value)
    {
        throw new UnsupportedOperationException("MapEntry set not allowed");
    }
}
