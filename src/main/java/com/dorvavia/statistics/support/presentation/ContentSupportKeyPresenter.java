/*
 * Base for key presenters that look up content through a ContentSupport taken from the
 * ContentSupportFactory singleton. Subclasses call ensureContentSupport before reading
 * contentSupport, which fetches it once per presenter under the instance lock.
 */
package com.dorvavia.statistics.support.presentation;

import com.dorvavia.statistics.presentation.KeyPresenter;
import com.dorvavia.statistics.support.ContentSupport;
import com.dorvavia.statistics.support.ContentSupportFactory;

import java.util.logging.Logger;

/**
 * Base class for key presenters that uses the ContentSuppport mechanism for extracting relevant
 * information.
 * 
 *
 */
public abstract class ContentSupportKeyPresenter implements KeyPresenter {
    protected static final String CLASS = ContentSupportKeyPresenter.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    /**
     * Transient, so it is not serialized and is fetched again by ensureContentSupport whenever it
     * is null.
     */
    protected transient ContentSupport contentSupport;
    
    public synchronized void ensureContentSupport() {
    	if (contentSupport == null) {
    		contentSupport = ContentSupportFactory.getInstance().getContentSupport();
    	}
    }
}
