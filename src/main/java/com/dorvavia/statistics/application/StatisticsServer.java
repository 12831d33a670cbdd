package com.dorvavia.statistics.application;

import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface to manage the Statistics server application service.
 * Implemented by {@link StatisticsServerComponent}.
 */
@PublicApi
public interface StatisticsServer extends ApplicationComponent {
}
