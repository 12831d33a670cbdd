package com.dorvavia.statistics.presentation.impl;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.Presenter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates presenters by class name.
 */
public class PresenterSupport {
    protected static final String CLASS = PresenterSupport.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * A new presenter of the class, initialized with the context; null if it cannot be made.
     */
    public static Presenter createPresenter(String className, AnalyzerContext context) {
        try {
            Presenter presenter = (Presenter) Class.forName(className).newInstance();
            presenter.init(context);
            return presenter;
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "createPresenter", "Cannot create presenter " + className, e);
            return null;
        }
    }
}
