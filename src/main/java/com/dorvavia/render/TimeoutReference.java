/*
 * Holds one object until clear drops it; after that, get returns null.
 */
package com.dorvavia.render;

/**
 * Used by {@link TimeoutReferenceStore}.
 */
public class TimeoutReference
{
    private Object _ref;
    
    public TimeoutReference (Object ref)
    {
        _ref = ref;
    }
    
    public Object get()
    {
        return _ref;
    }

    public void clear()
    {
        _ref = null;
    }
}
