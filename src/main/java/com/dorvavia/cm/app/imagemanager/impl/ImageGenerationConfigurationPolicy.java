/*
 * Reads the longest time, in milliseconds, to wait for image rendering from a configuration
 * content found by external id, with fallbacks. The instance method reads the child
 * "renderThreadMaxWaitMillis", and the static helper locates the configuration policy and uses the
 * 5000 ms default when it cannot be read.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.NumberInputPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageGenerationConfigurationPolicy extends ContentPolicy {

    private final static Logger LOG = LogUtil.getLog();

    private final static ExternalContentId EXTERNAL_CONTENT_ID =
            new ExternalContentId("p.config.ImageGenerationConfiguration");

    public final static long DEFAULT_MAX_WAIT_MILLIS = 5000;

    public long getMaxRenderWaitTime() throws CMException {
        NumberInputPolicy numberPolicy = (NumberInputPolicy)getChildPolicy("renderThreadMaxWaitMillis");
        // -1 stands for unset, so a configured value of -1 is treated as no value.
        long maxRenderThreadWaitTime = numberPolicy.getLongValue(-1);

        if (maxRenderThreadWaitTime == -1) {
            String defaultString = numberPolicy.getDefaultValue();

            // The input's default string is tried next. For example, "3000" gives 3000, while
            // "abc", null or "-1" fall through to the 5000 ms constant.
            try {
                maxRenderThreadWaitTime = Long.parseLong(defaultString);
            }
            catch (Exception ignore) {
                /* Not number. Use the default constant. */
            }

            if (maxRenderThreadWaitTime == -1) {
                maxRenderThreadWaitTime = DEFAULT_MAX_WAIT_MILLIS;
            }
        }

        return maxRenderThreadWaitTime;
    }

    public static long getMaxRenderWaitTime(PolicyCMServer cmServer) {
        try {
            // Only CMException leads to the default. A ClassCastException from the cast in
            // getImageGenerationConfigurationPolicy, when the content is of another type,
            // propagates.
            return getImageGenerationConfigurationPolicy(cmServer).getMaxRenderWaitTime();
        }
        catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to read config content '" + EXTERNAL_CONTENT_ID.getExternalId() + "'", e);
            return DEFAULT_MAX_WAIT_MILLIS;
        }
    }

    public static ImageGenerationConfigurationPolicy getImageGenerationConfigurationPolicy(
            PolicyCMServer cmServer)
    throws CMException {
        return (ImageGenerationConfigurationPolicy)cmServer.getPolicy(EXTERNAL_CONTENT_ID);
    }
}
