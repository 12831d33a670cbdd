package com.dorvavia.statistics.pageviews;

import com.dorvavia.pear.management.DorvaviaMBean;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Declares nothing of its own. All operations are inherited from DorvaviaMBean.
 */
@PublicApi
public interface PEARGlobalPageViewsMBean extends DorvaviaMBean
{

}
