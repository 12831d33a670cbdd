/*
 * Builds a two-pane explorer: a tree page and a list page, each hosted in its own iframe, side by
 * side in a table with optional labels above each pane. Subclasses call initFrames during init to
 * create both frame pages and their iframes, then fill the tree and list with models. When the
 * tree selection changes, updateListFrame queues script that resubmits the list iframe. The iframe
 * names and that script both use the compound id, so they must stay in step. releaseSelf discards
 * the frame states created in initFrames.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.gui.orchid.widget.impl.ODorvaviaTemplateFormPage;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.FrameState;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OIFrame;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OList;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

public abstract class OExplorerBase extends OWidgetBase {
    // widgets defined lifetime
    protected OTreeFrameWidget treeFrame;
    protected OListFrameWidget listFrame;
    protected OIFrame treeIFrame;
    protected OIFrame listIFrame;

    /**
     * Size of the outer table; the relative flags choose between a percentage and a bare number in
     * the style attribute.
     */
    private int width=100;
    private boolean widthRelative=true;
    private int height = 300;
    private boolean heightRelative=false;
    private String treeLabel;
    private String listLabel;

    /**
     * Handles from WidgetUtil.createFrameState that give each page its own URL; releaseSelf passes
     * them back to discardFrameState.
     */
    private FrameState treeFrameState, listFrameState;

    public OExplorerBase() {
        super();
    }

    /**
     * Creates the tree frame, then the list frame, each as a form page plus an iframe that opens
     * its frame state URL. It reads the height field once, so setHeight must be called before this
     * to change the iframe height. The iframes always use an absolute height and a width of 100%,
     * whatever the relative flags say.
     */
    protected void initFrames(OrchidContext oc) throws OrchidException {

        // tree navigation frame
        treeFrame = new OTreeFrameWidget();

        treeFrameState=WidgetUtil.createFrameState(oc, "treeFrame"+getCompoundId(), treeFrame);

        treeIFrame=new OIFrame();
        String treeUrl = WidgetUtil.getOpenFrameStateURL(oc, treeFrameState);
        treeIFrame.setSrc(treeUrl);
        // The iframe name must match the name updateListFrame uses through "parent.listFrame" plus
        // the compound id.
        treeIFrame.setName("treeFrame"+getCompoundId());
        treeIFrame.setHeight(height, false);
        treeIFrame.setWidth(100, true);
        treeIFrame.setStylesheetClass("navIFrame");
        treeIFrame.setFrameBorder(false);
        addAndInitChild(oc, treeIFrame);

        // navigation list frame
        listFrame = new OListFrameWidget();

        listFrameState=WidgetUtil.createFrameState(oc, "listFrame"+getCompoundId(), listFrame);

        listIFrame=new OIFrame();
        String listUrl = WidgetUtil.getOpenFrameStateURL(oc, listFrameState);
        listIFrame.setSrc(listUrl);
        listIFrame.setName("listFrame"+getCompoundId());
        listIFrame.setHeight(height, false);
        listIFrame.setWidth(100, true);
        listIFrame.setStylesheetClass("navIFrame");
        listIFrame.setFrameBorder(false);
        addAndInitChild(oc, listIFrame);
    }

    public void releaseSelf() {
        WidgetUtil.discardFrameState(treeFrameState);
        WidgetUtil.discardFrameState(listFrameState);

        treeFrameState = null;

        treeFrame = null;
        listFrame = null;

        treeIFrame = null;
        listIFrame = null;
    }

    public void setTreeLabel(String label) {
        this.treeLabel = label;
    }

    public void setListLabel(String label) {
        this.listLabel = label;
    }

    /**
     * Negative widths become 0, and relative widths are capped at 100; for example (150, true)
     * stores 100, (150, false) stores 150 and (-5, true) stores 0.
     */
    public void setWidth(int width, boolean relative) {
        if(width<0) this.width=0;
        else if(relative && width>100) this.width=100;
        else this.width=width;
        widthRelative = relative;
    }

    public int getWidth() {
        return width;
    }

    public boolean isWidthRelative() {
        return widthRelative;
    }

    /**
     * Uses the same clamping as setWidth; for example (120, true) stores 100.
     */
    public void setHeight(int height, boolean relative) {
        if(height<0) this.height=0;
        else if(relative && height>100) this.height=100;
        else this.height=height;
        heightRelative = relative;
    }

    public int getHeight() {
        return height;
    }

    public boolean isHeightRelative() {
        return heightRelative;
    }

    /**
     * Writes a two-row table with the labels in the first row and the iframes in the second. With
     * the default values the style is "width: 100%; height: 300; ", because the height is not
     * relative and so gets no percent sign.
     */
    public void localRender(OrchidContext oc)
        throws
            IOException,
            OrchidException
    {
        Device device = oc.getDevice();

        String size = "width: "+width+(widthRelative?"%":"")+"; ";
        size += "height: "+height+(heightRelative?"%":"")+"; ";
        device.println("<table style='"+size+"'>");

        device.println("<tr>");
        device.println("<td>");
        device.printLocalized(treeLabel);


        device.println("</td><td width='10'></td><td width='50%'>");
        device.printLocalized(listLabel);

        device.println("</td>");
        device.println("</tr><tr>");
        device.println("<td>");

        treeIFrame.render(oc);

        device.println("</td><td width='10'></td><td width='50%'>");

        listIFrame.render(oc);

        device.println("</td>");

        device.println("</tr>");

        device.println("</table>");
    }

    /**
     * Queues a one-time script in the tree page that calls sendForm on the sibling list iframe, so
     * the list page re-renders against its updated model.
     */
    protected void updateListFrame()
        throws OrchidException
    {
        OJavaScript script = (OJavaScript) treeFrame.getTree().getWidget("javascript");
        script.addRunOnceScript("sendForm(parent.listFrame"+getCompoundId()+");");
    }

    /**
     * Queues a one-time script in the list page that submits the parent page.
     */
    public void submitSelectedValue()
    {
        OJavaScript script = (OJavaScript) listFrame.getTree().getWidget("javascript");
        script.addRunOnceScript("sendForm(parent);");
    }

    /**
     * The page content is the same OTree instance every time, so models and listeners set through
     * getNavigationTree survive re-rendering.
     */
    protected class OTreeFrameWidget extends ODorvaviaTemplateFormPage
    {
        // childs defined lifetime
        private OTree tree = new OTree();

        public OTreeFrameWidget()
        {
            super();
        }

        public void initSelf(OrchidContext oc)
            throws OrchidException
        {
            initTemplate(oc);
        }

        public OTree getNavigationTree()
        {
            return tree;
        }

        public OWidget createPageContent(OrchidContext oc)
        {
            return tree;
        }
    }

    /**
     * Like the tree page, but it always returns the same OList, which subclasses reach through
     * getList.
     */
    protected class OListFrameWidget extends ODorvaviaTemplateFormPage
    {
        // childs defined lifetime
        private OList list = new OList();

        public OListFrameWidget()
        {
            super();
        }

        public void initSelf(OrchidContext oc)
            throws OrchidException
        {
            initTemplate(oc);
        }

        public OList getList()
        {
            return list;
        }

        public OWidget createPageContent(OrchidContext oc)
        {
            return list;
        }
    }
}
