/*
 * Builds a read-only component map from this policy's content and name during initialization and
 * returns it from getComponentMap. If building fails with a CMException, only a warning is logged
 * and the getter then returns null.
 */
package com.dorvavia.siteengine.field.properties;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ComponentMap;
import com.dorvavia.cm.collections.ReadOnlyComponentMap;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelTypeDescription;

import java.util.logging.Logger;

public class ComponentMapPolicy extends PolicyImplBase implements ModelTypeDescription {

    private static final Logger LOG = LogUtil.getLog();

    private ReadOnlyComponentMap cm;

    @Override
    protected void initSelf() {
        try {
            cm = new ComponentMap(getContent(), getPolicyName());
        } catch (CMException e) {
            LOG.warning("Could not create component map.");
        }
    }

    public ReadOnlyComponentMap getComponentMap() {
        return cm;
    }
}
