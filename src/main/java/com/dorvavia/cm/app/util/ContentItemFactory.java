package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.ContentListEntryWidget;
import com.dorvavia.cm.app.widget.ODefaultContentListEntryPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves the list entry widget for a content item. The lookup order is a ContentListEntryWidget
 * viewer for the context, then a class named in the major config, then
 * ODefaultContentListEntryPolicyWidget.
 */
@PublicApi
public class ContentItemFactory {

    protected final static String CLASS = ContentItemFactory.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Get a <code>ContentListEntryWidget</code> for a content item.
     * <p>
     * The <code>ContentListEntryWidget</code> is created based on the input template
     * of the content item, a value in the MajorConfig of the content can also point
     * out subclasses to <code>ODefaultContentListEntryPolicyWidget</code> that will be used if
     * no specific <code>ContentListEntryWidget</code> is defined.
     *
     */
    public static ContentListEntryWidget getContentListEntryWidget(ContentId contentId, String contextName, PolicyCMServer cmServer) throws CMException {
        Policy entryPolicy = PolicyCMServerVersionUtil.getPolicy(cmServer, contentId);

        return getContentListEntryWidget(entryPolicy, contextName, cmServer);
    }

    /**
     * Get a <code>ContentListEntryWidget</code> for a policy in the given context,
     * falling back to the default one.
     * @param entryPolicy
     * @param contextName
     * @param cmServer
     * @return
     * @throws CMException
     */
    public static ContentListEntryWidget getContentListEntryWidget(Policy entryPolicy, String contextName, PolicyCMServer cmServer)
            throws CMException {
        // A viewer of any other type is logged and replaced by the default widget. It is never
        // returned.
        Viewer viewer = PolicyWidgetUtil.getViewer(contextName, entryPolicy, null);

        if (viewer != null && viewer instanceof ContentListEntryWidget) {
            return (ContentListEntryWidget)viewer;
        } else if (viewer != null) {
            logger.warning("Content list entry widget of incorrect type: " + viewer.getClass());
        }

        return getDefaultContentListEntryWidget(entryPolicy, contextName, cmServer);
    }

    /**
     * Tries to find an implementation to the set of contexts in order. If no
     * implementation could be found for any provided context, the default one is
     * used.
     * @param entryPolicy
     * @param contextNames
     * @param cmServer
     * @return
     * @throws CMException
     */
    public static ContentListEntryWidget getContentListEntryWidget(Policy entryPolicy, String[] contextNames, PolicyCMServer cmServer)
            throws CMException {
        // Contexts are tried in array order, and the first viewer that is a ContentListEntryWidget
        // wins. An empty array goes straight to the default.
        for (String context : contextNames) {
            Viewer viewer = PolicyWidgetUtil.getViewer(context, entryPolicy, null);

            if (viewer != null) {
                if (viewer instanceof ContentListEntryWidget) {
                    return (ContentListEntryWidget)viewer;
                } else {
                    logger.warning("Content list entry widget of incorrect type: " + viewer.getClass() + " for context " + context + " in " + entryPolicy.getInputTemplate().getExternalId().getExternalId());
                }
            }
        }


        // The fallback passes a null context, so the major config is read under the plain
        // "contentListEntryWidget" component and never under a context-specific one.
        return getDefaultContentListEntryWidget(entryPolicy, null, cmServer);
    }

    public static ContentListEntryWidget getDefaultContentListEntryWidget(
        ContentId contentId, String contextName, PolicyCMServer cmServer) throws CMException {
        Policy entryPolicy = PolicyCMServerVersionUtil.getPolicy(cmServer, contentId);

        return getDefaultContentListEntryWidget(entryPolicy, contextName, cmServer);
    }

    /**
     * Get a <code>ContentListEntryWidget</code> for content that is to be displayed
     * in a selection list.
     *
     * @param entryPolicy    the steering policy of the content item that this
     *                        widget will display
     */
    public static ContentListEntryWidget getDefaultContentListEntryWidget(Policy entryPolicy, String contextName, PolicyCMServer cmServer)
                                        throws CMException {
        // The major config is the content with major 0 and minor equal to the item's major. For
        // example, an item with major 5 reads content (0, 5).
        ContentId majorConfigId = new ContentId(0,
                entryPolicy.getContentId().getMajor());
        ContentRead majorConfig = cmServer.getContent(majorConfigId);

        // do we have a specific subclass defined in the major config?
        String componentName = "contentListEntryWidget";
        // Each context gets its own component name; context "list" looks up
        // "contentListEntryWidget_list".
        if (contextName != null) {
            componentName += "_" + contextName;
        }

        String contentListEntryWidgetClassName =
            majorConfig.getComponent("dorvavia.UI", componentName);

        ContentListEntryWidget entryWidget = null;

        if (contentListEntryWidgetClassName != null &&
                contentListEntryWidgetClassName.trim().length() > 0) {
            // The class needs an accessible no-argument constructor. Any Throwable from loading,
            // instantiating, casting or setting the policy is logged, and control falls through to
            // the default widget.
            try {
                Class contentListEntryWidgetClass =
                    Class.forName(contentListEntryWidgetClassName);
                entryWidget = (ContentListEntryWidget)contentListEntryWidgetClass
                    .newInstance();
                entryWidget.setPolicy(entryPolicy);

                return entryWidget;
            } catch (Throwable t) {
                logger.logp(Level.WARNING, CLASS,
                    "getDefaultContentListEntryWidget",
                    "Default content list entry widget could not be instantiated: " +
                    contentListEntryWidgetClassName, t);
            }
        }

        // no specific subclass defined or failed to instantiate it.
        entryWidget = getDefaultContentListEntryWidget(contextName);
        entryWidget.setPolicy(entryPolicy);

        return entryWidget;
    }

    /**
     * contextName is not consulted; every call returns a new ODefaultContentListEntryPolicyWidget.
     */
    public static ContentListEntryWidget getDefaultContentListEntryWidget(String contextName) {
        return new ODefaultContentListEntryPolicyWidget();
    }

}
