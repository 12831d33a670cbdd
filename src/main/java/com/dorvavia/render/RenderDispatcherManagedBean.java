/*
 * Exposes dispatcher settings as getter and setter pairs, plus counters and an id that have
 * getters only, so callers can tune and watch a dispatcher.
 */
package com.dorvavia.render;

public interface RenderDispatcherManagedBean
{
    // Configuration attributes
    public void setParameterControl(boolean b);
    public boolean getParameterControl();

    public void setIgnoreErrors(boolean b);
    public boolean getIgnoreErrors();

    public void setHoldResponse(boolean b);
    public boolean getHoldResponse();

    public void setAddRenderStatisticsToResponse(boolean b);
    public boolean getAddRenderStatisticsToResponse();

    public void setTrackUsers(boolean b);
    public boolean getTrackUsers();

    public void setLogMetrics(boolean b);
    public boolean getLogMetrics();

    public void setRequestControl(boolean b);
    public boolean getRequestControl();

    public void setUseCache(boolean b);
    public boolean getUseCache();

    /**
     * The render level limit is the only numeric setting; every other setting is a boolean flag.
     */
    public int getRenderLevelLimit();
    public void setRenderLevelLimit(int limit);

    // Statistic attributes

    public int getDispatchCount();
    public int getRequestCount();

	public String getDispatcherId();

    /**
     * Counts with no setter are left to the implementation to maintain.
     */
    public int getHasKeyCount();
    public int getNoKeyCount();

    public int getCacheHitCount();
    public int getCacheMissCount();
}
