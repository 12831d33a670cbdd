/*
 * Policy over an OutputTemplate content; getContentInternal casts the unwrapped content, throwing
 * ClassCastException for other types.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OutputTemplatePolicy extends ContentPolicy implements
        OutputTemplate {

    protected OutputTemplate getContentInternal() {
        return (OutputTemplate) getContentUnwrapped();
    }
}
