/*
 * Holds a policy class name; copy returns an independent PolicyModel typed as Object, so callers
 * cast the result.
 */
package com.dorvavia.cm.templatemodel.impl;

public class PolicyModel
{
    private String policyClass;

    public Object copy()
    {
        PolicyModel pm = new PolicyModel();

        pm.policyClass = this.policyClass;

        return pm;
    }

    public String getPolicyClass()
    {
        return policyClass;
    }

    public void setPolicyClass(String policyClass)
    {
        this.policyClass = policyClass;
    }
}
