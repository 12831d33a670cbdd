package com.dorvavia.orchid.js;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * JSWidgetUtil.initDependencies adds each returned url as its own head script.
 */
@PublicApi
public interface HasJSDependencies
{

    /**
     * Return an array, with urls to javascripts that this widget requires. 
     */
    public String[] getJSScriptDependencies();

}
