/*
 * Exposes a locale, the raw resource map, and a wrapper that templates can traverse by dotted
 * keys.
 */
package com.dorvavia.siteengine.resource;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Locale;
import java.util.Map;

@PublicApi
public interface Resources
{
    public Locale getLocale();
    public Map getResourceMap();

    public MapWrapper getStrings();
}
