/*
 * Exposes a policy value as a boolean; CheckboxPolicy implements both methods through its checked
 * state.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface BooleanValuePolicy
{
    boolean getBooleanValue()
        throws CMException;

    void setBooleanValue(boolean b)
        throws CMException;
}
