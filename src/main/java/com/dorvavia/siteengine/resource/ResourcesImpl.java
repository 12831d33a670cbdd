package com.dorvavia.siteengine.resource;

import java.util.Locale;
import java.util.Map;

public class ResourcesImpl implements Resources
{
    private Locale locale;
    private Map resourceMap;

    /**
     * The map is kept by reference, not copied.
     */
    public ResourcesImpl(Locale locale, Map resourceMap)
    {
        this.locale = locale;
        this.resourceMap = resourceMap;
    }

    /**
     * @return the current locale.
     */
    public Locale getLocale()
    {
        return locale;
    }
    /**
     * Returns the map of resources.
     */
    public Map getResourceMap()
    {
        return resourceMap;
    }

    /**
     * Returns the resources, represented by a MapWrapper, which then can be traversed in templates.
     */
    public MapWrapper getStrings()
    {
        // A new wrapper is made on each call, but each one reads the same map, so later map
        // changes show through.
        return new RecursiveMapWrapper(resourceMap);
    }
}
