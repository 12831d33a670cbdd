package com.dorvavia.statistics.thinsimulator;

import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.time.TimeResolution;

import java.util.Calendar;

/**
 * This is a subclass of thinmanagerimpl that takes care of making
 * some of the underlying classes more sim-friendly.
 */
public class ThinSimManager extends ThinManagerImpl {

	/**
	 * Creates a default instance.
	 */
	public ThinSimManager() {
		this(true);
	}
	
	/**
	 * Creates a default instance.
	 */
	public ThinSimManager(boolean makeRandom) {
		// The 0 and 100 take the remoteGroupAllowedOldness and defaultMaxGroups positions of the
		// combining constructor.
		super(new ThinSimRemoteSupport(makeRandom), 0, 100, null);
	}
	
	/**
	 * Creates a manager that combines the remote data of the given manager
	 * with simulated data.
	 */
	public ThinSimManager(ThinManager manager, long remoteGroupAllowedOldness, 
			int defaultMaxGroups, Calendar calendar,
			boolean makeRandom) {
		// The given manager must be a ThinManagerImpl, otherwise the cast throws
		// ClassCastException.
		super(new ThinRemoteSupportSimUnion(
				((ThinManagerImpl) manager).getThinRemoteSupport(),
				new ThinSimRemoteSupport(makeRandom)), remoteGroupAllowedOldness, defaultMaxGroups, calendar);
	}
	
	/**
	 * These setters only act when the manager is backed purely by the simulator. In combining mode
	 * the backend is a ThinRemoteSupportSimUnion, so the calls do nothing.
	 */
	public void setTime(long now) {
		if (remoteSupport instanceof ThinSimRemoteSupport) {
			((ThinSimRemoteSupport) remoteSupport).setTime(now);
		}
	}
	
	public void addKey(String key) {
		if (remoteSupport instanceof ThinSimRemoteSupport) {
			((ThinSimRemoteSupport) remoteSupport).addKey(key);
		}
	}
	
	public void setLiveResolutions(TimeResolution[] resolutions) {
		if (remoteSupport instanceof ThinSimRemoteSupport) {
			((ThinSimRemoteSupport) remoteSupport).setLiveResolutions(resolutions);
		}
	}
	
	/**
	 * In combining mode this is always the wall clock.
	 */
	public long getCurrentTime() {
		if (remoteSupport instanceof ThinSimRemoteSupport) {
			return ((ThinSimRemoteSupport) remoteSupport).getCurrentTime();
		} else {
			return System.currentTimeMillis();
		}
	}
	
}
