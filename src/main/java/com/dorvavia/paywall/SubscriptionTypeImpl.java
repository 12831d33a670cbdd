/*
 * Wraps a content policy that describes a subscription type. Capabilities are resolved from the
 * references in its "capabilities" tree-select field. The description combines the policy name
 * with the labels of those capabilities, so getDescription repeats the whole lookup on every call.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.ContentTreeSelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class SubscriptionTypeImpl extends PaywallType implements SubscriptionType {
    private static final Logger LOG = LogUtil.getLog();

    SubscriptionTypeImpl(ContentPolicy policy) {
        super(policy);
    }

    @Override
    public String getName() throws CMException {
        return policy.getName();
    }

    @Override
    public Collection<Capability> getCapabilities() throws CMException {
        // The child must be a ContentTreeSelectPolicy; its references are resolved one by one in
        // stored order.
        ContentTreeSelectPolicy capabilitiesPolicy = (ContentTreeSelectPolicy) policy.getChildPolicy("capabilities");
        ContentId[] references = capabilitiesPolicy.getReferences();

        ArrayList<Capability> capabilities = new ArrayList<>();
        PolicyCMServer cmServer = policy.getCMServer();

        for (ContentId reference : references) {
            // Any exception for one reference, including a target that is not a CapabilityPolicy,
            // is logged and that entry is skipped, so the result can be shorter than the reference
            // list.
            try {
                capabilities.add(new CapabilityImpl((CapabilityPolicy) cmServer.getPolicy(reference)));
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Unable to get Capability with id " + reference.getContentIdString(), e);
            }
        }

        return capabilities;
    }

    @Override
    public String getDescription() throws CMException {
        Collection<Capability> capabilities = getCapabilities();

        List<String> capabilityLabels = new ArrayList<>();
        for (Capability capability : capabilities) {
            capabilityLabels.add(capability.getLabel());
        }

        // With name "Gold" and labels "Web" and "App", this gives "Gold (Web, App)"; with no
        // capabilities it gives "Gold ()".
        return String.format("%s (%s)", getName(), StringUtils.join(capabilityLabels.iterator(), ", "));
    }
}
