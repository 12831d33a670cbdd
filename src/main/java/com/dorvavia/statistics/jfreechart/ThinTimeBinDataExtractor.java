/*
 * Supplies the single number a chart plots for one time bin, or null to leave that bin out.
 */
package com.dorvavia.statistics.jfreechart;

import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ThinTimeBinDataExtractor
{
    public Number extractData(ThinTimeBin tb);
}
