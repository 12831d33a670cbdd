/*
 * Extends the repository timing wrapper to the workflow and legacy services. The superclass
 * constructor sets up the standard services, and then this constructor wraps the two extra
 * services the same way. When a comparison repository is given, each one is wrapped together with
 * that repository's matching service.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.timing.ContentRepositoryTiming;

/**
 * A ContentRepositoryTiming that also times the workflow and legacy services of the repository.
 */
public class LegacyContentRepositoryTiming
    extends ContentRepositoryTiming
{
    public LegacyContentRepositoryTiming(ContentRepository contentRepository)
    {
        // Defaults to no comparison repository and no name, with both time measuring and request
        // counting switched on.
        this(contentRepository, null, null, true, true);
    }

    public LegacyContentRepositoryTiming(ContentRepository contentRepository,
                                         LegacyContentRepositoryTiming compareToContentRepository, String name,
                                         boolean measureTime, boolean countRequests)
    {
        super(contentRepository, compareToContentRepository, name, measureTime, countRequests);

        // Like the services of the superclass, a service the repository lacks stays null.
        setWorkflowService(createTimedService(WorkflowService.class, _targetContentRepository.getWorkflowService(),
            "WorkflowService", compareToContentRepository != null ? compareToContentRepository.getWorkflowService() : null));
        setLegacyService(createTimedService(LegacyService.class, _targetContentRepository.getLegacyService(),
            "LegacyService", compareToContentRepository != null ? compareToContentRepository.getLegacyService() : null));
    }
}
