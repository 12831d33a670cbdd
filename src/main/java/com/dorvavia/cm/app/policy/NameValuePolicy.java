/*
 * Stores string name/value pairs as components of the content under this policy's name, writing
 * through a ComponentMap and reading through a ReadOnlyComponentMap over the same content and
 * name.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ComponentMap;
import com.dorvavia.cm.collections.ReadOnlyComponentMap;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets and gets pairs of strings as a map. Note that this policy has no childs.
 */
@PublicApi
public class NameValuePolicy
    extends ChildlessPolicyImplBase
{
    public void setNamesAndValues(Map<String,String> namesAndValues_) throws CMException {
        ComponentMap componentMap =
            new ComponentMap(this.getContent(), getPolicyName());
        // Clearing first makes the call a full replacement: names missing from the argument are
        // dropped instead of kept from earlier writes.
        componentMap.clear();
        componentMap.putAll(namesAndValues_);
    }

    public Map<String, String> getNamesAndValues() throws CMException {
        ReadOnlyComponentMap componentMap =
            new ReadOnlyComponentMap(this.getContent(), getPolicyName());
        // Copying into a HashMap gives the caller a map whose changes do not write back to the
        // content.
        return new HashMap<String, String>(componentMap);
    }
}
