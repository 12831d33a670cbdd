package com.dorvavia.statistics.thinclient;

import com.dorvavia.application.InitFailedException;
import com.dorvavia.statistics.thinclient.impl.ThinClientACImpl;

/**
 * The implementing class for StatisticsThinClient. 
 * StatisticsThinClient is just a wrapper around this class.
 */
public class StatisticsThinClientImpl extends ThinClientACImpl {

    /**
     * Creates an instance with a specific module and component name.
     *
     * @param moduleName        the name of the module the instance is going to have.
     * @param componentName     the name of the component the instance is going to have. (often named thinClient).
     */
    public StatisticsThinClientImpl(String moduleName, String componentName) {
        // Fixes the status text and a fresh StatisticsServerUrl, which the wrapper's cast in
        // getServerUrl depends on.
        super(moduleName, componentName, "Will always be serving when initialized, serving from local cache if disconnected.", new StatisticsServerUrl());
    }

    /**
     * There are no init or destroy steps beyond those of the base class.
     */
    protected void doInitAfterThinInit() throws InitFailedException {
        // Do nothing.
    }

    protected void doBeforeThinDestroy() {
        // Do nothing.
    }

}
