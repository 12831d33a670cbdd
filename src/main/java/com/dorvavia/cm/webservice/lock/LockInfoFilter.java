/*
 * Immutable pair of flags that tells LockServiceFrontEnd.getLocks which locks to report, split by
 * whether the caller's principal holds them; three shared instances are predefined.
 */
package com.dorvavia.cm.webservice.lock;

public class LockInfoFilter {
	public final static LockInfoFilter ALL_FILTER = new LockInfoFilter(true, true);
	public final static LockInfoFilter MINE_FILTER = new LockInfoFilter(true, false);
	public final static LockInfoFilter OTHERS_FILTER = new LockInfoFilter(false, true);

    public final boolean includeMine;
	public final boolean includeOthers;
    
    public LockInfoFilter(boolean includeMine, boolean includeOthers) {
    	this.includeMine = includeMine;
		this.includeOthers = includeOthers;
	}	
}
