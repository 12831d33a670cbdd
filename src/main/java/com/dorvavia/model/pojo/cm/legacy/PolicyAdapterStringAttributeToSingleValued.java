/*
 * Exposes one String attribute of the adapter's model as a SingleValued policy, reading and
 * writing it by the attribute name given at construction.
 */
package com.dorvavia.model.pojo.cm.legacy;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;

public class PolicyAdapterStringAttributeToSingleValued extends PolicyAdapterModelTypeBasic
    implements SingleValued
{
    public PolicyAdapterStringAttributeToSingleValued(String attributeName)
    {
        super(attributeName);
    }

    @Override
    public String getValue()
        throws CMException
    {
        // A stored value that is not a String throws ClassCastException here.
        return (String)getModel().getAttribute(attributeName);
    }

    @Override
    public void setValue(String value)
        throws CMException
    {
        getModel().setAttribute(attributeName, value);
    }
}
