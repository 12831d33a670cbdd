package com.dorvavia.statistics.support;

import java.lang.ref.WeakReference;
import java.util.logging.Logger;

/**
 * Process-wide holder of the ContentSupport that statistics presentations use, reached through
 * getInstance.
 */
public class ContentSupportFactory {
    protected final static String CLASS = ContentSupportFactory.class
            .getName();
    protected final static Logger LOG = Logger.getLogger(CLASS);
    
    private static ContentSupportFactory _instance = new ContentSupportFactory();

    /**
     * Held weakly, so the caller must keep its own strong reference to a supplied ContentSupport.
     * Otherwise lookups fall back to the dummy once it is collected.
     */
    private WeakReference _contentSupportWeakRef;
    /**
     * This strong field keeps the dummy reachable, so a weak reference to it is never cleared.
     */
    private DummyContentSupport _dummyContentSupport = new DummyContentSupport();

    private ContentSupportFactory() {
        _contentSupportWeakRef = new WeakReference(_dummyContentSupport);
    }

    /**
     * Sets a ContentSupport object to be used by all statistics presentations
     * to map atributes to names.
     * 
     * @param contentSupport an object implementing the support.
     */
    public synchronized void setContentSupport(ContentSupport contentSupport) {
        // A null argument resets to the dummy rather than storing null.
        if (contentSupport == null) {
            _contentSupportWeakRef = new WeakReference(_dummyContentSupport);
        } else {
            _contentSupportWeakRef = new WeakReference(contentSupport);
        }
    }

    /**
     * Gets a ContentSupport object able to map atributes to names. 
     * 
     * @return an object implementing the support (possibly a dummy 
     *         no-nonsense implementation).
     */
    public synchronized ContentSupport getContentSupport() {
        ContentSupport contentSupport = 
            (ContentSupport) _contentSupportWeakRef.get();

        // The registered object was garbage collected. A warning is logged on every such call.
        if (contentSupport == null) {
            LOG
                    .warning("Weak reference to content support was cleared, returning dummy  (this may cause content ids not to be resolved to names).");
            return _dummyContentSupport;
        } else {
            return contentSupport;
        }
    }
    
    public static ContentSupportFactory getInstance() {
        return _instance; 
    }

    /**
     * Returns the id itself as the name and null for every component.
     */
    public static class DummyContentSupport implements ContentSupport {
        public String getName(String contentId) {
            return contentId;
        }

        public String getComponent(String contentId,
                                   String componentGroup,
                                   String componentName) {
            return null;
        }
    }
}
