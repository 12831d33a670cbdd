package com.dorvavia.orchid.js;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Widgets implement this when they need stylesheets loaded alongside them.
 */
@PublicApi
public interface HasCssDependencies
{

    /**
     * Return an array, with urls to css styles that this widget requires. 
     */
    public abstract String[] getCssDependencies();
    
}
