/*
 * Embeds a widget in its own iframe. initSelf registers an inner template page holding the widget
 * as a frame state, points a new iframe at that state's URL, and adds the iframe as a child.
 * initFrameWidget must be called before the inner page builds its content, and releaseSelf
 * discards the frame state and drops both the iframe and the inner page.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.FrameState;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OIFrame;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;

public class OIFrameHolder
    extends OWidgetBase
{
    /**
     * Template form page whose content is whatever widget was set; its initSelf only runs
     * initTemplate.
     */
    public static class OFrameWidgetHolder
        extends ODorvaviaTemplateFormPage
    {
        private OWidget widget;

        @Override
        public void initSelf(OrchidContext oc) throws OrchidException
        {
            initTemplate(oc);
        }

        public void setWidget(OWidget widget)
        {
            this.widget = widget;
        }

        public OWidget getWidget()
        {
            return widget;
        }

        @Override
        public OWidget createPageContent(OrchidContext oc)
        {
            return widget;
        }
    }

    private String frameName = null;
    /**
     * Created eagerly, so initFrameWidget can be called before initSelf.
     */
    private OFrameWidgetHolder frame = new OFrameWidgetHolder();
    private OIFrame iFrame;
    private FrameState treeFrameState;

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        // A name set through setFrameName is kept. Otherwise the compound id is appended, so id
        // "w3" gives "treeFramew3".
        if (frameName == null) {
            frameName = "treeFrame" + getCompoundId();
        }

        /*
         * Create a new frame state holding the frame widget. The iframe loads
         * it through its URL; the frame state is discarded in releaseSelf.
         */
        treeFrameState = WidgetUtil.createFrameState(
            oc, frameName, frame);

        iFrame = new OIFrame();

        String treeUrl = WidgetUtil.getOpenFrameStateURL(
            oc, treeFrameState);

        iFrame.setSrc(treeUrl);

        iFrame.setName(frameName);

        addAndInitChild(oc, iFrame);
    }

    @Override
    public void releaseSelf()
    {
        WidgetUtil.discardFrameState(treeFrameState);
        treeFrameState = null;

        iFrame = null;
        // From here on, initFrameWidget and getFrameWidget throw NullPointerException, since frame
        // is null.
        frame = null;
    }

    public void setFrameName(String frameName)
    {
        this.frameName = frameName;
    }

    public void initFrameWidget(OWidget widget)
    {
        frame.setWidget(widget);
    }

    public OWidget getFrameWidget()
    {
        return frame.getWidget();
    }

    public OIFrame getIFrame()
    {
        return iFrame;
    }

}
