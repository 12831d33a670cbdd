package com.dorvavia.cm.client;

import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 *
 * Service for getting a ContentRepository instance.
 */
@PublicApi
public interface ContentRepositoryClient extends ApplicationComponent, ContentRepositoryProvider {

}
