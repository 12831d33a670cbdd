/*
 * Returns a list of working sites plus the referenced home department when that reference resolves
 * to a Page policy. The list and reference are kept from construction and read again on each
 * getWorkingSites call.
 */
package com.dorvavia.siteengine.field.workingsites;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.WorkingSitesProvider;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.structure.Page;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the given working sites plus the selected home department, if it is a page.
 */
public class WorkingSiteProviderAddHomeDepartment implements WorkingSitesProvider {

    private final static Logger LOG = LogUtil.getLog();

    private final List<ContentId> workingSites;
    private final SingleReference homeDepartmentSelect;

    private final PolicyCMServer cmServer;

    public WorkingSiteProviderAddHomeDepartment(List<ContentId> workingSites, SingleReference homeDepartmentSelect, PolicyCMServer cmServer) {
        this.workingSites = workingSites;
        this.homeDepartmentSelect = homeDepartmentSelect;
        this.cmServer = cmServer;
    }

    public ContentId[] getWorkingSites() {
        // The set keeps the given order and drops repeats; the home department goes last unless
        // already present, so [A, B, A] with page C gives [A, B, C].
        Set<ContentId> result = new LinkedHashSet<ContentId>(workingSites);

        try {
            ContentId reference = homeDepartmentSelect.getReference();
            Policy policy = cmServer.getPolicy(reference);
            if (policy instanceof Page) {
                result.add(reference);
            }
        } catch (CMException e) {
            // If the lookup fails, only the given working sites are returned.
            LOG.log(Level.FINE, "Exception while getting home department", e);
        }

        return result.toArray(new ContentId[result.size()]);
    }

}
