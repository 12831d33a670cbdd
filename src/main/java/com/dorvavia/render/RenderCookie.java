package com.dorvavia.render;

/**
 * This class represents an HTTP cookie to be send
 * to the browser during the render phase.
 */
public class RenderCookie
{
    protected String _name;
    protected String _value;
    /** Persistent cookies will be send to the browser even if
     * the request was not succesful (no output). This is
     * only allowed under certain conditions (for example unlogging
     * a user) and should be used with care. */
    protected boolean _isPersistent;

    /**
     * The fields have no setters in this class, but they are protected, so subclasses can change
     * them.
     */
    public RenderCookie(String name, String value, boolean isPersistent)
    {
        _name = name;
        _value = value;
        _isPersistent = isPersistent;
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        return _value;
    }

    public boolean isPersistent()
    {
        return _isPersistent;
    }
}
