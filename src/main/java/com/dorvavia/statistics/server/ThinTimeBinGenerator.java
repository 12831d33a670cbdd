package com.dorvavia.statistics.server;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

/**
 * A presenter that can fill thin time bins for the thin client protocol.
 */
public interface ThinTimeBinGenerator {

    /** Sets the fields of thinTimeBin from summaryTimeBin; a negative result means not handled. */
    public int populateThinTimeBin(TimeBinGroup summaryGroup, TimeBin summaryTimeBin,
                                   ThinTimeBin thinTimeBin);
}
