/*
 * Holds no state: the constructor ignores its configuration and getStatisticsClient always returns
 * null.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

/**
 * Statistics client that runs in the Pear.
 */
public class PEARStatisticsGuiClient {
    private static final Logger LOG = LogUtil.getLog();

    public PEARStatisticsGuiClient(ConfigRead config) {
    }

    public StatisticsGuiClient getStatisticsClient() {
        return null;
    }
}
