/*
 * Declares only a class-name constant and a logger named by it, with no methods.
 */
package com.dorvavia.statistics.presentation;

import java.util.logging.Logger;

public class PresentationUtilities {
    protected static final String CLASS = PresentationUtilities.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

}
