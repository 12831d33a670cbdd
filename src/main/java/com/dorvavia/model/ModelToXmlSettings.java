package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * What toXML writes besides the data. By default type names and index keys are written, type
 * classes and empty child elements are not.
 */
@PublicApi
public class ModelToXmlSettings
{
    private boolean _includeTypeNames = true;
    private boolean _includeTypeClass = false;
    private boolean _includeIndexKey = true;
    private boolean _includeEmptyChildren = false;

    public boolean includeTypeNames()
    {
        return _includeTypeNames;
    }

    public void setIncludeTypeNames(boolean includeTypeNames)
    {
        _includeTypeNames = includeTypeNames;
    }

    public boolean includeTypeClass()
    {
        return _includeTypeClass;
    }

    public void setIncludeTypeClass(boolean includeTypeClass)
    {
        _includeTypeClass = includeTypeClass;
    }

    /**
     * Whether array items get a key attribute with their index.
     */
    public boolean includeIndexKey()
    {
        return _includeIndexKey;
    }

    public void setIncludeIndexKey(boolean includeIndexKey)
    {
        _includeIndexKey = includeIndexKey;
    }

    /**
     * Whether attribute elements without content are written.
     */
    public boolean includeEmptyChildren()
    {
        return _includeEmptyChildren;
    }

    public void setIncludeEmptyChildren(boolean includeEmptyChildren)
    {
        _includeEmptyChildren = includeEmptyChildren;
    }
}
