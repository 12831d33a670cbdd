/*
 * Loads a content item's policy from the CM server, creates an empty representation of the
 * requested type through the factory, and lets RepresentationUtil fill it from the policy. Server
 * failures are mapped to representation exceptions: a failed content operation becomes not-found,
 * any other CM error becomes application-failed.
 */
package com.dorvavia.unified.content.impl;

import com.google.inject.Inject;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.unified.content.RepresentationApplicationFailedException;
import com.dorvavia.unified.content.RepresentationAware;
import com.dorvavia.unified.content.RepresentationFactory;
import com.dorvavia.unified.content.RepresentationNotCompatibleException;
import com.dorvavia.unified.content.RepresentationNotFoundException;
import com.dorvavia.unified.content.UnifiedContent;

public class RepresentationRepositoryImpl implements RepresentationRepository {
    private final PolicyCMServer server;
    private final RepresentationFactory factory;

    @Inject
    public RepresentationRepositoryImpl(PolicyCMServer server, RepresentationFactory factory) {
        this.server = server;
        this.factory = factory;
    }

    @Override
    public <T extends UnifiedContent> T getRepresentation(Class<T> specification,
            ContentId contentid) throws RepresentationApplicationFailedException {

        Policy policy = null;

        try {
            policy = server.getPolicy(contentid);
            // The empty bean is created before the policy type is checked, so an unregistered
            // specification fails in the factory with IllegalArgumentException first.
            T empty = factory.createEmptyRepresentation(specification);

            if (policy instanceof RepresentationAware) {
                return RepresentationUtil.getRepresentation((RepresentationAware) policy,
                        empty, factory);
            } else {
                throw new RepresentationNotCompatibleException(
                        policy.getClass().getName() + " is not representation aware");
            }

        } catch (ContentOperationFailedException e) {
            // The not-found exception carries the requested id along with the cause.
            throw new RepresentationNotFoundException(contentid, e);
        } catch (CMException e) {
            throw new RepresentationApplicationFailedException(e);
        }
    }

}
