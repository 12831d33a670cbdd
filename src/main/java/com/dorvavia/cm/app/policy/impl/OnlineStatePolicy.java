package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;

/**
 * This content policy sets the initial online state of the content.
 * 
 * @pma.componentDescription Sets the initial online state of the content.
 * 
 * @pma.componentParam 
 *                     name="initialOnlineState" type="boolean" display="false"
 *                     optional="true"
 *                     description="The initial value for the online state of contents created using this policy"
 */
public class OnlineStatePolicy extends PolicyImplBase
{

    @Override
    public void postCreateSelf() throws CMException
    {
        OnlineState onlineState = new OnlineState();
        // With the parameter absent, content created with this policy starts online; only
        // initialOnlineState=false makes it start offline.
        boolean isDefaultOnline = PolicyUtil.getParameterAsBoolean("initialOnlineState", true, this);
        onlineState.setOnline(getContent(), isDefaultOnline);
    }

}
