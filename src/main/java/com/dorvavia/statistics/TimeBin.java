package com.dorvavia.statistics;

import java.io.Serializable;

/**
 * The data an analyzer keeps for one key within one time bin group.
 */
public interface TimeBin extends Serializable {

    /** A new empty bin of the same kind. */
    public TimeBin create();

    /** Take over the state of source, the same key's bin of the previous group. */
    public void transfer(TimeBin source);

    /** Add source's counts to this bin when summarizing. */
    public void add(TimeBin source);

    public void informNow(long now);

    /** True if the bin should be carried over to the next time bin group. */
    public boolean needTransfer(long now);
}
