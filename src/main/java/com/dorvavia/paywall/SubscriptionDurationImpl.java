/*
 * Wraps a content policy that describes a subscription length: the description is the policy's
 * name, and the day count comes from its "nofDays" field.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class SubscriptionDurationImpl extends PaywallType implements SubscriptionDuration {
    private static final Logger LOG = LogUtil.getLog();

    SubscriptionDurationImpl(ContentPolicy policy) {
        super(policy);
    }

    @Override
    public String getDescription() throws CMException {
        return policy.getName();
    }

    @Override
    public int getDays() {
        try {
            SingleValued nofDaysPolicy = (SingleValued) policy.getChildPolicy("nofDays");
            String dayValue = nofDaysPolicy.getValue();
            return Integer.parseInt(!StringUtils.isEmpty(dayValue) ? dayValue : "0");
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not determine subscription duration in days, defaulting to 0", e);
        }
        return 0;
    }
}
