package com.dorvavia.render;

/**
 * Holds a reference to a RenderResponseHolder to be used in multiple
 * higher level holders. Each child holder have it's own unique expire
 * time but get it's status (expire or not) from the current child.
 */
public class RenderResponseChildHolder
{
    protected Object _key;
    protected Object _param;
    protected long _expires;
    protected TimeoutReference _childRef;

    public RenderResponseChildHolder(Object key, Object param,
                                     RenderResponseHolder child,
                                     long maxAge,
                                     TimeoutReferenceStore store)
    {
        _key = key;
        _param = param;

        // Registers only when a store exists and the max age is over 2000 ms. Otherwise the expire
        // time stays 0 and getChild returns null.
        if ((store != null) && (maxAge > (2 * 1000)))
        {
            _expires = System.currentTimeMillis() + maxAge;
            _childRef = store.register(child, _expires);
        }
    }

    public String toString()
    {
        return "RRChildHolder:key=" + _key;
    }

    public Object getKey()
    {
        return _key;
    }

    public Object getParam()
    {
        return _param;
    }

    /**
     * Returns null when the child was never registered or when the reference yields null.
     */
    public RenderResponseHolder getChild()
    {
        if (_childRef == null)
        {
            return null;
        }

        return (RenderResponseHolder)_childRef.get();
    }

    public long getChildExpireTime()
    {
        return _expires;
    }
}
