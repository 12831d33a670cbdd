/*
 * Shows the URL stored in a URLViewerPolicy inside an iframe. initSelf creates the iframe child
 * only if the policy has a non-empty URL at that time. Before each render, preRender copies the
 * source, the full width, and the optional height and scrolling from the policy to the iframe.
 * renderFields renders the child policy widgets in edit mode and the iframe otherwise, so in view
 * mode with no URL at init time nothing is rendered.
 */
package com.dorvavia.cm.app.desktop.widget;

import com.dorvavia.cm.app.desktop.policy.URLViewerPolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OContextTopPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OIFrame;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Logger;

@PublicApi
public class OURLViewerPolicyWidget extends OContextTopPolicyWidget
{
    private static final long serialVersionUID = 4163558909578149023L;

    private static final String CLASS =
        OURLViewerPolicyWidget.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Stays null until initIFrame runs; updateIFrame and renderFields check for null before using
     * it.
     */
    OIFrame iFrame;

    @Override
    public void initSelf (OrchidContext oc)
        throws OrchidException
    {
        super.initSelf(oc);

        URLViewerPolicy policy = (URLViewerPolicy) this.getPolicy();

        try {
            // A CMException while reading the URL is only logged, and the widget continues without
            // an iframe.
            if (!StringUtil.isEmpty(policy.getURL())) {
                initIFrame(oc, policy);
            }

        } catch (CMException cme) {
            logger.warning(cme.getMessage());
        }
    }

    @Override
    public void preRender (OrchidContext oc)
        throws OrchidException
    {
        super.preRender(oc);

        updateIFrame();
    }

    private void initIFrame (OrchidContext oc, URLViewerPolicy policy)
        throws OrchidException
    {
        iFrame = new OIFrame();

        addAndInitChild(oc, iFrame);
    }

    private void updateIFrame ()
        throws OrchidException
    {
        // There is no iframe when the URL was empty or unreadable during initSelf.
        if (iFrame == null) {
            return;
        }

        URLViewerPolicy policy = (URLViewerPolicy) this.getPolicy();

        try {
            iFrame.setSrc(policy.getURL());
            iFrame.setWidth(100, true);

            // The height is applied only when set; for example, "400" becomes setHeight(400,
            // false).
            if (!StringUtil.isEmpty(policy.getHeight())) {
                iFrame.setHeight(Integer.parseInt(policy.getHeight()), false);
            }

            // The scrolling value from the radio button is parsed to an int and passed unchanged
            // to the iframe.
            if (!StringUtil.isEmpty(policy.getScrolling())) {
                iFrame.setScrolling(Integer.parseInt(policy.getScrolling()));
            }

        } catch (CMException cme) {
            logger.warning(cme.getMessage());
        }
    }

    @Override
    public void renderFields (OrchidContext oc)
        throws OrchidException,
            IOException
    {
        // Nothing is rendered once the widget is finished.
        if (!this.isFinished()) {
            if (PolicyWidgetUtil.isEditMode(this)) {
                Iterator iter = getChildPolicyWidgets();

                while (iter.hasNext()) {
                    OWidget child = (OWidget) iter.next();

                    child.render(oc);
                }
            } else if (iFrame != null && iFrame.isInitialized()) {
                iFrame.render(oc);
            }
        }
    }
}
