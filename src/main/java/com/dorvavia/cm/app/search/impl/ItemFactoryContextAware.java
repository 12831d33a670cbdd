/*
 * Builds a result list item for a content id by loading its policy and asking for the viewer
 * registered for the configured context name. If no viewer is found, a default list item factory
 * built on a shared CMModel makes a plain item instead. Viewers get the content session handed
 * over; plain items do not. A missing policy or any exception yields null, and exceptions are
 * logged rather than thrown, so callers must accept null items.
 */
package com.dorvavia.cm.app.search.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.model.impl.CMModel;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.DefaultListItemFactory;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for a Orchid result item factory, using viewers for making list
 * items (has support for contexts).
 */
public class ItemFactoryContextAware implements OPagedContentSequence.ItemFactory {
    protected final PolicyCMServer cmServer;
    protected final ContentSession contentSession;
    /**
     * Created and initialised once in the constructor with the construction-time context, then
     * shared by every fallback factory made in createItem.
     */
    protected final CMModel cmModel;
    protected final String contextName;
    private Logger logger = LogUtil.getLog();
    /**
     * May be null when the four-argument constructor is used; it is passed unchanged to the viewer
     * lookup.
     */
    private final Class<? extends Viewer> defaultViewerClass;

    public ItemFactoryContextAware(OrchidContext oc, PolicyCMServer cmServer,
            ContentSession contentSession, String contextName) {
        this(oc, cmServer, contentSession, contextName, null);
    }

    public ItemFactoryContextAware(OrchidContext oc, PolicyCMServer cmServer,
            ContentSession contentSession, String contextName,
            Class<? extends Viewer> defaultViewerClass) {
        this.cmServer = cmServer;
        this.contentSession = contentSession;
        this.contextName = contextName;
        this.defaultViewerClass = defaultViewerClass;

        cmModel = new CMModel();
        cmModel.init(oc);
    }

    public OWidget createItem(OrchidContext oc, ContentId contentId) {
        try {
            Policy policy = cmServer.getPolicy(contentId);

            OWidget widget = null;

            if (policy != null) {
                // A viewer that is not an OWidget, or below not a PolicyWidget, raises
                // ClassCastException, which the catch below turns into a logged null.
                widget = (OWidget) PolicyWidgetUtil.getViewer(contextName,
                        policy, defaultViewerClass);

                if (widget == null) {
                    // A new default factory is built per item, but all of them share the same
                    // cmModel.
                    widget = new DefaultListItemFactory(cmModel)
                            .createItem(oc, contentId);
                } else {
                    ((PolicyWidget) widget).setContentSession(contentSession);
                }
            }

            // Stays null when the content id has no policy.
            return widget;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not create item for " + contentId,
                    e);

            return null;
        }
    }
}
