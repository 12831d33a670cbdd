/*
 * Exposes a policy's url, height and scrolling settings by reading its child policies of those
 * names. The url and height children are cast to SingleValuePolicy and the scrolling child to
 * RadioButtonPolicy, and each getter returns that child's value as a string. Each getter logs its
 * entry and exit only when FINER logging is enabled.
 */
package com.dorvavia.cm.app.desktop.policy;

import com.dorvavia.cm.app.policy.RadioButtonPolicy;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class URLViewerPolicy extends PolicyImplBase
{
    private static final String CLASS = URLViewerPolicy.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);


    protected final static String COMPONENT_URL = "url";
    protected static final String COMPONENT_HEIGHT = "height";
    protected static final String COMPONENT_SCROLLING = "scrolling";

    protected static final String COMPONENT_SCROLLING_DEFAULT = "0";

    public URLViewerPolicy()
    {
        super();
    }

    public String getURL()
        throws CMException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "getURL");

        // The cast requires the "url" child to be a SingleValuePolicy, or a ClassCastException is
        // thrown. OURLViewerPolicyWidget treats an empty result as "no iframe".
        String url =((SingleValuePolicy) this.getChildPolicy(COMPONENT_URL)).getValue();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS, "getURL", url);

        return url;
    }

    public String getHeight()
        throws CMException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "getHeight");

        // The height is kept as a string; OURLViewerPolicyWidget parses it with Integer.parseInt,
        // so it must hold digits only.
        String height = ((SingleValuePolicy) getChildPolicy(
                                               COMPONENT_HEIGHT)).getValue();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS, "getHeight", height);

        return height;
    }

    public String getScrolling()
        throws CMException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "getMarginWidth");

        // Scrolling comes from a radio button child, and its value is also parsed as an integer by
        // the widget.
        String scrolling = ((RadioButtonPolicy) getChildPolicy(
                                                 COMPONENT_SCROLLING)).getValue();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS, "getMarginWidth", scrolling);

        return scrolling;
    }
}
