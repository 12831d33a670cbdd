/*
 * Instance wrapper over PolicyUtil's static parameter lookups, so callers can hold a reader object
 * in place of the static calls. Each method passes the name, default and policy straight through.
 */
package com.dorvavia.cm.policy.impl;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;

/**
 * Reads named parameters of a policy, falling back to a default value.
 */
public class PolicyParameterReader
{
    public boolean getBooleanParameter (String name, boolean defaultValue, Policy policy)
    {
        return PolicyUtil.getParameterAsBoolean(name, defaultValue, policy);
    }

    public String getParameter (String name, String defaultValue, Policy policy)
    {
        return PolicyUtil.getParameter(name, defaultValue, policy);
    }

    public int getIntParameter (String name, int defaultValue, Policy policy)
    {
        return PolicyUtil.getParameterAsInt(name, defaultValue, policy);
    }
}
