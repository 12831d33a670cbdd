/*
 * Supplies the unified content configuration by fetching, on every getConfig call, the policy of a
 * content id injected under the name p.config.UnifiedContentConfiguration.
 */
package com.dorvavia.unified.content.impl;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.unified.content.UnifiedContentConfig;
import com.dorvavia.unified.content.UnifiedContentConfigProvider;

public class UnifiedContentConfigProviderImpl implements UnifiedContentConfigProvider {

        private final ContentId EXTERNAL_ID;
        private final PolicyCMServer cmServer;

        @Inject
        public UnifiedContentConfigProviderImpl(PolicyCMServer cmServer,
                        @Named("p.config.UnifiedContentConfiguration") ContentId configContentId) {
                this.cmServer = cmServer;
                this.EXTERNAL_ID = configContentId;
        }

        @Override
        public UnifiedContentConfig getConfig() {
                UnifiedContentConfig unifiedContentConfig = null;
                try {
                        // Nothing is cached, so each call asks the server again; the policy must
                        // implement UnifiedContentConfig or the cast fails, and CM errors become
                        // an unchecked RuntimeException.
                        unifiedContentConfig = (UnifiedContentConfig) cmServer.getPolicy(EXTERNAL_ID);
                } catch (CMException e) {
                        throw new RuntimeException("Failed to get Unified Content Configuration", e);
                }
                return unifiedContentConfig;
        }

}
