/*
 * Public entry point that turns a legacy com.dorvavia.application.Application into an Application
 * by delegating to LegacyApplicationFactory.
 */
package com.dorvavia.pear;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class LegacyCompatibility {
    /**
     * Creates a Application from an old application.
     */
    public static Application createApplication(
        com.dorvavia.application.Application application) {
        return LegacyApplicationFactory.createApplication(application);
    }
}
