/*
 * Behaves exactly as KeyPresenterToString, taking its name from the same configuration.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

public class ContentPathKeyPresenter extends KeyPresenterToString {

    public static final long serialVersionUID = 1L;

    protected static final String CLASS = ContentPathKeyPresenter.class.getName();

    /**
     * Hides the superclass logger; the inherited presentKey still logs through
     * KeyPresenterToString's logger.
     */
    protected static Logger logger = Logger.getLogger(CLASS);

    public ContentPathKeyPresenter(ConfigRead c) {
        super(c);
    }

}
