/*
 * Intercepting repository with a fixed target. The base class forwards each service it does not
 * override to that one repository.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.service.cm.api.server.ContentRepository;

public class ContentRepositoryIntercepting extends ContentRepositoryInterceptingAbstract {

    protected final ContentRepository _targetContentRepository;

    public ContentRepositoryIntercepting(ContentRepository target) {
        _targetContentRepository = target;
    }

    @Override
    public ContentRepository getTarget() {
        return _targetContentRepository;
    }

}
