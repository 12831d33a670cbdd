package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A Map.Entry which wraps the underlying model attributes to Map or List or arrays
 * e.g. m.getValue() will return an Map.
 */
@PublicApi
public class MapEntryModelWrapperAndLazyAware extends MapEntryLazyAware
{
    protected Model _model;

    public MapEntryModelWrapperAndLazyAware(Object key, Object value,
            Model model)
    {
        super(key, value);
        _model = model;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only equal to entries of this subclass, compared by key alone.
        if (!(o instanceof MapEntryModelWrapperAndLazyAware))
            return false;
        final MapEntryModelWrapperAndLazyAware other = (MapEntryModelWrapperAndLazyAware)o;
        if (!other.getKey().equals(getKey()))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        return _key.hashCode();
    }

    public Object getValue()
    {
        // Stores the fixed value: the sentinel is read from the model, evals are run and Models
        // are wrapped as Maps. Later calls reuse it.
        _value = ModelAsMap.fixValue(_key, _value, _model);
        return _value;
    }
}
