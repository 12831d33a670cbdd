package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines scheduling of the indexing timer
 */
@PublicApi
public interface TimerSchedulingStrategy {

    /**
     * Schedules indexing timer according to strategy.
     */
    public void scheduleIndexing(Timer indexingTimer, TimerTask timerTask);

}
