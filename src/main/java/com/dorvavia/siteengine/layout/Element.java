package com.dorvavia.siteengine.layout;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Element is a point to which your model can associate objects.
 */
@PublicApi
    public interface Element  {

}
