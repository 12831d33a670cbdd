/*
 * Declares Toc on a content policy; getContentInternal returns the unwrapped content cast to Toc.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.Toc;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class TocPolicy extends ContentPolicy implements Toc
{
    protected Toc getContentInternal()
    {
        return (Toc)getContentUnwrapped();
    }

}
