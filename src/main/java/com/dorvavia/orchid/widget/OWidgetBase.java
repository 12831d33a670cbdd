/*
 * Base implementation of the widget tree, where each widget holds its parent, a lazily created
 * child list and a tree reference used for ids. The init, decode and update phases run hooks on
 * this widget and recurse into the children, while render recurses through localRender when no
 * renderer is set. An ErrorMessageException in a phase is reported through ExceptionUtil rather
 * than thrown. Render records the current frame id, and decode compares it with the previous frame
 * id to decide whether to read request parameters. A static metrics reporter, shared by all
 * instances, logs render and update durations for policy widgets when a servlet-context bean
 * enables it.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.gui.orchid.metrics.impl.OrchidMetricsBean;
import com.dorvavia.metrics.MetricsReporter;
import com.dorvavia.metrics.MetricsReporterServer;
import com.dorvavia.metrics.MetricsReporterServerManager;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxUtil;
import com.dorvavia.orchid.ajax.impl.AjaxDevice;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.lifecycle.impl.PhaseWidgets;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.session.impl.FrameStateImpl;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.util.impl.ExceptionUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public abstract class OWidgetBase implements OWidget {
    /**
     * Class name used as the source class in log records.
     */
    private static String CLASS = OWidgetBase.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Set after a successful init so that later init calls do nothing.
     */
    private boolean isInitialized = false;

    /**
     * Set at the end of release; update skips all work once this is true.
     */
    protected boolean isReleased = false;

    /**
     * Frame id of the last render while visible, 0 when never rendered; decode compares it with
     * the previous frame id.
     */
    private long lastRenderTime;

    private OWidget parent;

    /**
     * Stays null until getChildList first needs it, so leaf widgets carry no list.
     */
    private ArrayList<OWidget> children = null;

    /**
     * 0 means no id yet; getWidgetId fills it from the tree.
     */
    private int id;

    /**
     * Needed by decode, update, render and the id methods; set by init, loadTree or setTree.
     */
    private OrchidTree tree;

    private boolean visible;

    private Renderer renderer = null;

    private boolean isInsidePlaceholder;

    /**
     * One lock shared by all instances, guarding creation of the static metrics fields.
     */
    private static Object _mutex = new Object[0];

    /**
     * Static, so one reporter serves every widget once it has been created.
     */
    private static MetricsReporter metricsReporter;

    private static OrchidMetricsBean metricsBean;

    public OWidgetBase()
    {
        visible = true;
    }

    /**
     * Metrics logging stays off until the bean has been looked up and reports it as on.
     */
    private boolean isLogMetricsEnabled() {
        if (metricsBean != null) {
            return metricsBean.getLogMetrics();
        }
        return false;
    }

    /**
     * Creates the metricsReporter if it is not already created.
     */
    void createMetricsReporterOnlyIfNotCreated(OrchidContext oc) {

        // First checking if the metricsReporter is not created.
        if (metricsReporter == null) {

            // Acquiring lock to avoid multiple threads from concurrently using them which would
            // effect the correctness of the metricsReporter.
            synchronized (_mutex) {

                // Now under lock checking if another thread had already created whilst we were
                // waiting.
                if (metricsReporter == null) {
                    // Reads the bean from the servlet context under its class name; if the
                    // attribute is absent the bean stays null and logging stays off.
                    metricsBean = (OrchidMetricsBean) oc.getDevice().getServletContext().
                            getAttribute(OrchidMetricsBean.class.getName());
                    
                    MetricsReporterServer statisticsMetricsReporterServer = MetricsReporterServerManager.
                            getMetricsReporterServer();

                    // This reporter, named "PolicyWidget", is the one that
                    // logOperationDurationOnPolicyWidgetIfEnabled writes to.
                    metricsReporter = statisticsMetricsReporterServer.createMetricsReporter(
                            "PolicyWidget");
                }
            }
        }
    }

    public OrchidTree getTree()
    {
        return tree;
    }

    protected void setTree(OrchidTree tree)
    {
        this.tree = tree;
    }
    
    public void loadTree(OWidget widget) {
        // Copies the reference, so both widgets share one tree object.
        tree = widget.getTree();
    }

    public int getWidgetId() throws OrchidException
    {
        // Only the first call draws a new id from the tree; later calls return the cached one.
        if (id != 0)
        {
            return id;
        }

        // Throws OrchidException when there is no tree, before any id could be drawn.
        assertTreeNotNull();

        id = tree.createWidgetId();

        return id;
    }

    public String getCompoundId() throws OrchidException
    {
        assertTreeNotNull();
        // Example: tree id "t" and widget id 4 give "t_4".
        return tree.getTreeId() + "_" + getWidgetId();
    }

    public void setParent(OWidget parent)
    {
        this.parent = parent;
    }

    public OWidget getParent()
    {
        return parent;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    private List<OWidget> getChildList()
    {
        if (children == null)
        {
            children = new ArrayList<OWidget>(0);
        }

        return children;
    }

    public void addChild(OWidget child)
    {
        addChild(-1, child);
    }

    public void addChild(int index, OWidget child)
    {
        if (child == null)
        {
            return;
        }

        // Making a widget its own child would make the recursive phases call themselves forever,
        // so the attempt is logged and ignored.
        if (child == this)
        {
            logger.logp(Level.WARNING, CLASS, "addChild", "Adding widget as" +
                    " child to itself not allowed: widget is " + toString());
            return;
        }

        List<OWidget> childList = getChildList();
        int numberOfChildren = childList.size();

        // Indexes from 0 to size insert at that position; -1 (from addChild(child)) or anything
        // beyond size appends. With 3 children, index 3 and index 7 both add the child last.
        if (index >= 0 && index <= numberOfChildren)
        {
            childList.add(index, child);
        }
        else
        {
            childList.add(child);
        }

        child.setParent(this);

        // Without a tree here, the child gets one later from init through the context.
        if (tree != null) {
            child.loadTree(this);
        }
    }

    public void addAndInitChild(OrchidContext oc, OWidget child) throws OrchidException
    {
        addAndInitChild(oc, -1, child);
    }

    public void addAndInitChild(OrchidContext oc, int index, OWidget child) throws OrchidException
    {
        if (child == null)
        {
            return;
        }

        // The child is attached before init so that loadTree gives it this widget's tree.
        addChild(index, child);
        child.init(oc);
    }

    public void removeChild(OWidget widget) {
        // Membership is judged by the child's parent pointer, not by a search of the list.
        if (widget == null || !containsChild(widget))
        {
            return;
        }

        getChildList().remove(widget);
        widget.setParent(null);
    }

    public final void discardChild(OWidget widget)
    {
        if (widget == null) {
            return;
        }

        // Only OWidgetBase instances are released here; other OWidget types are just detached.
        if (widget instanceof OWidgetBase) {
            ((OWidgetBase) widget).release();
        }

        removeChild(widget);
    }

    public void discardAllChildren()
    {
        if (children == null)
        {
            return;
        }

        Iterator<OWidget> iter = getChildList().iterator();
        while(iter.hasNext()) {
            OWidget child = iter.next();
            child.release();
        }

        // Drops the list instead of removing each child; getChildList creates a new empty one on
        // next use.
        children = null;
    }

    public void release()
    {
        // Subclass resources are released first, then this widget's ajax listener, then the
        // subtree.
        releaseSelf();
        try {
            OrchidTree theTree = getTree();
            if (theTree != null)
            {
                theTree.unregisterAjaxEventListener(this);
            }
        } catch (OrchidException e) {
            // A failed unregistration is only logged, so the children are still released.
            logger.log(Level.WARNING, "Error while unregistering ajax event listeners!", e);
        }

        Iterator<?> childIter = getChildren();
        while(childIter.hasNext()) {
            OWidget child = (OWidget) childIter.next();
            if (child != null) {
                child.release();
            }
        }

        isReleased = true;
    }

    /**
     * Release this widget. If a concrete widget acquires system resources
     * that is not garbage collected (e.g. registered ajax event listeners)
     * those should be released in this method.
     *
     * OWidgetBase#release already unregisters the ajax event listener of
     * this widget, so the default empty implementation is enough for that.
     *
     */
    public void releaseSelf() {
    }

    private boolean containsChild(OWidget widget)
    {
        return widget.getParent() == this;
    }

    public Renderer getRenderer(OrchidContext oc)
    {
        return renderer;
    }

    public void setRenderer(Renderer renderer) throws OrchidException
    {
        this.renderer = renderer;
    }

    public void render(OrchidContext oc) throws OrchidException, IOException
    {
        // Start time for the duration logged in the finally block.
        long beforeRender = System.nanoTime();

        assertTreeNotNull();

        try {

            // Invisible widgets return here; finishRender still runs but leaves lastRenderTime
            // unchanged, so the next non-ajax decode skips them unless an event is pending.
            if (!isVisible()) {
                return;
            }

            preRender(oc);

            renderAjaxPlaceholderStart(oc);

            // Top-level widgets skip rendering resource dependencies.
            if (!(this instanceof TopLevelWidget)) {
                WidgetUtil.renderResourceDependencies(oc, this);
            }

            Renderer widgetRenderer = getRenderer(oc);

            try {
                // A set renderer takes over entirely; otherwise localRender runs, which by default
                // renders the children.
                if (widgetRenderer != null) {
                    widgetRenderer.render(oc, this);
                } else {
                    localRender(oc);
                }
            }
            catch (RuntimeException e) {
                logger.logp(Level.WARNING, CLASS, "render", "Exception caught", e);

                // A runtime failure is rendered as an error widget, so the placeholder is still
                // closed and postRender still runs.
                OWidget errorWidget = new PhaseWidgets.ORenderException(e);
                errorWidget.render(oc);
            }

            renderAjaxPlaceholderStop(oc);

            postRender(oc);

        } catch (ErrorMessageException eme) {
            // Error messages are reported through the context instead of reaching the caller.
            ExceptionUtil.reportError(eme, oc);
        } finally {
            finishRender(oc);
            logOperationDurationOnPolicyWidgetIfEnabled(this, "Render", beforeRender);
        }
    }

    /**
     * Overridden by subclasses to return true idempotently.
     */
    public boolean isAjaxTopWidget() {
        return false;
    }

    public void finishRender(OrchidContext oc) {
        FrameStateImpl frameState = (FrameStateImpl) 
                ((OrchidContextImpl)oc).getFrameState();
        
        // Recording only visible renders ties decoding to what was shown in the last frame.
        if (frameState != null && isVisible()) {
            lastRenderTime = frameState.getFrameId();
        }
    }

    public void preRender(OrchidContext oc) throws OrchidException
    {
    }

    public void postRender(OrchidContext oc) throws OrchidException
    {
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        renderChildren(oc);
    }

    /**
     * A convenience method for rendering all the children
     *
     */
    protected void renderChildren(OrchidContext orchidContext)
            throws IOException, OrchidException
    {
        Iterator<OWidget> iter = getChildren();
        while(iter.hasNext()) {
            OWidget child = iter.next();
            child.render(orchidContext);
        }
    }

    public Iterator getChildren() {
        return getChildList().iterator();
    }

    public Iterator getClonedChildIterator()
    {
        if (children != null) {
            // Iterates a shallow copy, so children can be added or removed during the loop without
            // disturbing it.
            return ((List) children.clone()).iterator();
        }

        return Collections.EMPTY_LIST.iterator();
    }

    public boolean isInitialized()
    {
        return isInitialized;
    }

    public void setInitialized(boolean isInitialized)
    {
        this.isInitialized = isInitialized;
    }

    public void init(OrchidContext oc) throws OrchidException
    {
        try {
            if (!isInitialized)
            {
                if (tree == null)
                {
                    // A widget without a tree takes the one held by the context.
                    tree = ((OrchidContextImpl) oc).getOrchidTree();
                }

                // initSelf runs before the children and postInit after them, so postInit sees
                // initialised children.
                initSelf(oc);
                initChildren(oc);
                postInit(oc);

                // Set only after every step succeeds; an ErrorMessageException leaves it false, so
                // a later init call retries.
                isInitialized = true;
            }
        } catch (ErrorMessageException eme) {
            ExceptionUtil.reportError(eme, oc);
        }
    }

    void logOperationDurationOnPolicyWidgetIfEnabled(OWidget widget,
            String operationName, long startTime) {

        if (isLogMetricsEnabled() && widget instanceof OPolicyWidget) {
            OPolicyWidget policyWidget = (OPolicyWidget) widget;
            long endTime = System.nanoTime();
            // Example: 2,750,000 ns becomes 2 ms, because the cast drops the fraction.
            long timeTaken  = (long) ((endTime - startTime) / 1000000.0); //in milli seconds.
            try {
                Policy policy = policyWidget.getPolicy();
                if (policy != null) { 
                    InputTemplate inputTemplate = policy.getInputTemplate();
                    if (inputTemplate != null) {
                        // The metrics key is the content id string of the policy's input template.
                        String metricsKey = inputTemplate.getContentId().
                                getContentId().getContentIdString();
                        metricsReporter.logDuration(operationName, metricsKey, timeTaken);
                    }
                }
            } catch (CMException e) {
                // Content lookup failures are logged at FINE; only the metric is lost.
                logger.log(Level.FINE, "Error while logging widget operation duration!", e);
            }
        }
    }

    public void initSelf(OrchidContext oc) throws OrchidException
    {
    }

    protected void initChildren(OrchidContext oc) throws OrchidException
    {
        Iterator<?> childIter = getChildren();
        while(childIter.hasNext()) {
            OWidget child = (OWidget) childIter.next();
            child.init(oc);
        }
    }

    protected void postInit(OrchidContext orchidContext) throws OrchidException
    {
    }

    /**
     * This method decodes the state of the widgets based on the
     * incoming request parameters.
     *
     * This method should not be overridden by subclasses.
     *
     * @see #decodeSelf(OrchidContext)
     * @see #decodeChildren(OrchidContext)
     */
    public final void decode(OrchidContext oc) throws OrchidException
    {
        assertTreeNotNull();

        try {

            boolean decodeSelf = false;

            // Ajax requests always decode this widget; other requests go through the visibility
            // test below.
            if (!(oc.getDevice() instanceof AjaxDevice)) {

                FrameStateImpl frameState = (FrameStateImpl)
                        ((OrchidContextImpl)oc).getFrameState();

                boolean wasVisible = false;

                if (frameState != null && lastRenderTime != 0) {
                    // Example: a widget rendered in frame 7 has lastRenderTime 7, so on a request
                    // whose previous frame id is 7 it decodes; one last rendered in frame 5 does
                    // not.
                    wasVisible = lastRenderTime == frameState.getPreviousFrameId();
                }

                WindowStateImpl windowState = 
                        (WindowStateImpl) ((OrchidContextImpl)oc).getWindowState();
                                
                // Event data in the window state forces decoding even when the widget was not
                // shown in the last frame.
                if (wasVisible || 
                        windowState != null && windowState.getEventData() != null) {
                    decodeSelf = true;
                }
            }
            else
            {
                decodeSelf = true;
            }

            if (decodeSelf) {
                decodeSelf(oc);
            }

            // Children are decoded whether or not this widget was, each applying its own test.
            decodeChildren(oc);
            postDecode(oc);

        } catch (ErrorMessageException eme) {
            ExceptionUtil.reportError(eme, oc);
        }
    }

    /**
     * Decode the state for this widget based on the incoming request.
     *
     * Subclasses should override this method instead of
     * #decode(OrchidContext) so that the latter is available to ensure
     * that the #decodeChildren method is called.
     *
     */
    public void decodeSelf(OrchidContext oc) throws OrchidException
    {
    }

    public void postDecode(OrchidContext oc) throws OrchidException
    {
    }

    /**
     * Decodes all the children
     *
     */
    public void decodeChildren(OrchidContext oc) throws OrchidException
    {
        Iterator<?> childIterator = getChildren();

        while(childIterator.hasNext()) {
          OWidget child = (OWidget) childIterator.next();
          if (child != null) {
            child.decode(oc);
          }
        }
    }

    /**
     * Updates the widget state based on incoming request.
     *
     * This method should not be overridden by subclasses.
     *
     * @see #updateSelf(OrchidContext)
     * @see #updateChildren(OrchidContext)
     *
     */
    public final void update(OrchidContext oc) throws OrchidException
    {
        long beforeUpdate = System.nanoTime();
        assertTreeNotNull();
        try {
            
            // A released widget skips the update of itself and its subtree.
            if (!isReleased) {
                updateSelf(oc);
                updateChildren(oc);
                postUpdate(oc);
            }
        } catch (ErrorMessageException eme) {
            ExceptionUtil.reportError(eme, oc);
        }  finally { 
            // Runs even when an error was reported, so the duration is still logged.
            logOperationDurationOnPolicyWidgetIfEnabled(this, "Update", beforeUpdate);
        }
    }

    /**
     * Update this widgets state based on the #decode step.
     *
     * Subclasses should override this method so that #update stays in its
     * final and makes sure #updateChildren is invoked.
     *
     */
    public void updateSelf(OrchidContext oc) throws OrchidException
    {
    }

    /**
     * Update all children
     *
     */
    public void updateChildren(OrchidContext oc) throws OrchidException
    {
        Iterator<OWidget> childIterator = getChildren();

        while (childIterator.hasNext()) {
          OWidget child = childIterator.next();
          if (child != null) {
            child.update(oc);
          }
        }
    }

    public void postUpdate(OrchidContext oc) throws OrchidException
    {
    }


    /**
     * Opens a div whose id comes from AjaxUtil for this widget; renderAjaxPlaceholderStop closes
     * it under the same test, so the tags stay balanced while isAjaxTopWidget returns a constant
     * value.
     */
    protected void renderAjaxPlaceholderStart(OrchidContext oc) throws IOException, OrchidException {
        if (isAjaxTopWidget()) {
            Device device = oc.getDevice();
            device.print("<div id='");
            device.print(AjaxUtil.getPlaceHolderId(this));
            device.print("' class='ajax_placeHolder'>");
        }
    }

    protected void renderAjaxPlaceholderStop(OrchidContext oc) throws IOException {
        if (isAjaxTopWidget()) {
            Device device = oc.getDevice();
            device.print("</div>");
        }
    }

    private void assertTreeNotNull() throws OrchidException
    {
        if (tree == null) {
            // The message includes the widget's toString to identify which widget lacked a tree.
            throw new OrchidException("Orchid tree missing. Was widget initialised? " + this);
        }
    }
}
