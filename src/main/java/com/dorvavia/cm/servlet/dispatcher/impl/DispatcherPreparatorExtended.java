package com.dorvavia.cm.servlet.dispatcher.impl;

import com.dorvavia.cm.servlet.dispatcher.DispatcherPreparator;

import javax.servlet.FilterConfig;

/**
 * Dispatcher preparator that always acts as user factory creator.
 */
public class DispatcherPreparatorExtended extends DispatcherPreparator {

    /**
     * Ignores the filter configuration, so every instance reports itself as the user factory
     * creator.
     */
    @Override
    protected boolean isUserFactoryCreator(FilterConfig config) {
        return true;
    }
}
