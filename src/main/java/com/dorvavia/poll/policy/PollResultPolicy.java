/*
 * Exposes the result display size read from the "size" parameter, with 6 as the default.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class PollResultPolicy extends PolicyImplBase {
    
    public int getSize() {
        return PolicyUtil.getParameterAsInt("size", 6, this);
    }

}
