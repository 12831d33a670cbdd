/*
 * Base for widgets that own a model, fire flow events, join the widget tree under an optional
 * public id, and pick a renderer on first use. The constructor builds a model delegate and a
 * flow-event delegate around this widget, and the model and flow-event methods forward to them.
 * init runs at most once to completion: it attaches the tree from the context, registers the
 * public id, then calls initSelf, initChildren and postInit in that order. release undoes the
 * registration and walks the children. getRenderer settles on a renderer once and caches it, and
 * setRenderer overrides that choice.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.FlowEventListener;
import com.dorvavia.orchid.event.FlowEventTrigger;
import com.dorvavia.orchid.event.impl.FlowEventTriggerDelegate;
import com.dorvavia.orchid.model.ModelOwner;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.model.impl.ModelOwnerDelegate;
import com.dorvavia.orchid.render.JspRenderer;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.util.impl.ExceptionUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public abstract class OExtendedWidgetBase extends OWidgetBase implements ModelOwner, FlowEventTrigger {
    /**
     * Class name used both as the logger name and as the source class in log records.
     */
    private static String CLASS = OExtendedWidgetBase.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private String publicId;
    private FlowEventTriggerDelegate flowEventTriggerDelegate;
    private ModelOwnerDelegate modelOwnerDelegate;
    private Renderer renderer;
    /**
     * True once a renderer has been settled, even if that renderer is null; getRenderer then stops
     * searching.
     */
    private boolean rendererDefined = false;

    public OExtendedWidgetBase() {
        super();
        renderer = null;
        modelOwnerDelegate = new ModelOwnerDelegate(this);
        flowEventTriggerDelegate = new FlowEventTriggerDelegate(this);
    }

    public void init(OrchidContext oc) throws OrchidException {
        try {
            // setInitialized(true) is reached only after every step succeeds, so an
            // ErrorMessageException caught below leaves the flag false, and a later init call
            // repeats all steps, registration included.
            if (isInitialized() == false) {
                // A tree set earlier is kept; otherwise the context must be an OrchidContextImpl,
                // or the cast throws ClassCastException.
                if (getTree() == null) {
                    setTree(((OrchidContextImpl) oc).getOrchidTree());
                }

                // Registration needs the tree, which is why it follows the step above; an id set
                // by setPublicId before any tree existed gets registered here.
                if (publicId != null)
                    getTree().registerWidget(publicId, this);

                initSelf(oc);
                initChildren(oc);
                postInit(oc);

                setInitialized(true);
            }
        } catch (ErrorMessageException eme) {
            // Only this exception type is reported through the context instead of thrown; an
            // OrchidException from the init steps still reaches the caller.
            ExceptionUtil.reportError(eme, oc);
        }

    }

    public void release() {
        // releaseSelf runs first, before the widget is marked released and unregistered, and
        // children are released last, skipping null entries.
        releaseSelf();
        isReleased = true;

        // Unregistration is skipped when there is no id or no tree.
        if ((publicId != null) && (getTree() != null))
            getTree().unregisterWidget(publicId, this);

        Iterator childIter = getChildren();
        while (childIter.hasNext()) {
            OWidgetBase child = (OWidgetBase) childIter.next();
            if (child != null)
                child.release();
        }
    }

    public Renderer getRenderer(OrchidContext oc) {

        // A renderer class that fails to load or instantiate is only logged as a warning, and the
        // URL is tried next; the class needs a public no-argument constructor for newInstance.
        if (rendererDefined == false) {

            // If a renderer has been assigned to this controller it
            // should be used. If not, a renderer is chosen based on the
            // following order: renderer class, renderer URL.

            renderer = createRenderer(oc);

            if (renderer == null) {
                String rendererClass = getRendererClass(oc);

                if (rendererClass != null) {
                    try {
                        renderer = (Renderer) Class.forName(rendererClass).newInstance();
                    } catch (Exception e) {
                        logger.logp(Level.WARNING, CLASS, "getRenderer", "Could not instantiate renderer: " + rendererClass, e);
                    }
                }
            }

            if (renderer == null) {
                String rendererURL = getRendererURL(oc);

                if (rendererURL != null)
                    renderer = new JspRenderer(rendererURL);
            }

            // Set even when every source gave null, so a null result is cached and the hooks are
            // not called again.
            rendererDefined = true;
        }

        return renderer;
    }

    /**
     * Hook for subclasses; the default null lets getRenderer fall through to getRendererClass and
     * then getRendererURL.
     */
    public Renderer createRenderer(OrchidContext oc) {
        return null;
    }

    public String getRendererClass(OrchidContext oc) {
        return null;
    }

    public String getRendererURL(OrchidContext oc) {
        return null;
    }

    // --------------------------------------------------------
    // EXTENDED INTERFACE
    // --------------------------------------------------------

    public void setRenderer(Renderer renderer) throws OrchidException {
        this.renderer = renderer;
        // Marks the choice as settled, so getRenderer returns this renderer, even null, without
        // consulting the hooks.
        rendererDefined = true;
    }

    public void preRender(OrchidContext oc) throws OrchidException {
    }

    // --------------------------------------------------------
    // MODEL OWNER
    // --------------------------------------------------------

    public OrchidModel getModel() {
        return modelOwnerDelegate.getModel();
    }

    public OrchidModel getModel(OrchidContext oc) {
        return modelOwnerDelegate.getModel(oc);
    }

    public final void setModel(OrchidModel model) {
        modelOwnerDelegate.setModel(model);
    }

    public OrchidModel createModel() {
        return null;
    }

    // --------------------------------------------------------
    // FLOW EVENT TRIGGER
    // --------------------------------------------------------

    public List getFlowEventListeners() {
        return flowEventTriggerDelegate.getFlowEventListeners();
    }

    public void addFlowEventListener(FlowEventListener listener) {
        flowEventTriggerDelegate.addFlowEventListener(listener);
    }

    // --------------------------------------------------------
    // EVENT TRIGGER
    // --------------------------------------------------------

    public List getEventListeners(Class c) {
        // Only an exact match on FlowEventListener.class reaches the delegate, since equals is
        // used rather than isAssignableFrom; any other class, a subtype included, gets a new empty
        // list.
        if (c.equals(FlowEventListener.class))
            return flowEventTriggerDelegate.getEventListeners(c);
        else
            return new ArrayList();
    }

    // --------------------------------------------------------
    // Public ID
    // --------------------------------------------------------

    public final void setPublicId(String publicId) throws OrchidException {
        if (publicId == null)
            throw new OrchidException("Public id can not be set to null");

        // The id can be set once: setting "a" and then "a" again is accepted, while "a" then "b"
        // throws and keeps "a".
        if (this.publicId == null)
            this.publicId = publicId;
        else if (this.publicId.equals(publicId) == false)
            throw new OrchidException("Public id is already set");

        // With a tree already present the widget is registered now, also on a repeated call with
        // the same id; without one, registration waits for init.
        if (getTree() != null)
            getTree().registerWidget(publicId, this);
    }

    public String getPublicId() {
        return (publicId);
    }
}
