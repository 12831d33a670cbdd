package com.dorvavia.orchid.ajax.listener;

import com.dorvavia.common.collections.Pair;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEventListener;
import com.dorvavia.orchid.ajax.AjaxUtil;
import com.dorvavia.orchid.ajax.impl.AjaxDevice;
import com.dorvavia.orchid.ajax.renderer.JSSwapInnerHtmlRenderer;
import com.dorvavia.orchid.ajax.renderer.JSWidgetRenderer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper base class for the most common use cases of OAjaxEventListener. It handles updating
 * and rendering widgets that should be sent back from the server.
 *
 * The functions <code>triggeredBy</code> and<code>processEvent</code> should be implemented
 * by subclasses. The <code>triggerredBy</code>-function should determine if this listener
 * should be invoked based on the type of the AJAX event that has arrived.
 * The <code>processEvent</code>-function should do whatever you need to do on the server
 * side when the event arrives. You can add widgets to be rendered
 * in the AJAX callback, by calling addRenderWidget. The same goes for adding widgets that
 * should receive the request parameters of the callback back through the decode-method.
 *
 */
@PublicApi
public abstract class StandardAjaxEventListener
    implements AjaxEventListener
{
    /**
     * Default renderer for widgets.
     */
    public static JSWidgetRenderer DEFAULT_RENDERER = new JSSwapInnerHtmlRenderer();

    /**
     * These lists keep insertion order, so widgets are decoded and rendered in the order they were
     * added. Duplicates are not removed.
     */
    private final List<OWidget> decodeWidgets = new ArrayList<OWidget>(2);

    private final List<Pair<OWidget, JSWidgetRenderer>> renderWidgets =
        new ArrayList<Pair<OWidget, JSWidgetRenderer>>(2);

    public void decode(OrchidContext oc)
        throws OrchidException
    {
        for (OWidget widget : this.decodeWidgets)
        {
            widget.decode(oc);
        }
    }

    /**
     * Only render widgets are updated. A widget added only through addDecodeWidget is decoded but
     * never updated.
     */
    public void update(OrchidContext oc)
        throws OrchidException
    {
        for (Pair<OWidget, JSWidgetRenderer> pair : this.renderWidgets)
        {
            // car() is the widget and cdr() is its renderer.
            pair.car().update(oc);
        }
    }

    public void render(OrchidContext oc)
        throws OrchidException, IOException
    {
        for (Pair<OWidget, JSWidgetRenderer> pair : this.renderWidgets)
        {
            this.render(oc, pair);
        }
    }

    /**
     * Registers a widget to receive the request parameters sent by the callbackfunction
     * when running this listener.
     *
     * @param widget the widget to decode
     */
    public void addDecodeWidget(OWidget widget)
    {
        this.decodeWidgets.add(widget);
    }

    /**
     * Uses the value DEFAULT_RENDERER holds at the time of this call. Reassigning the public
     * static field later does not affect widgets already added.
     */
    public void addRenderWidget(OWidget widget)
    {
        addRenderWidget(widget, DEFAULT_RENDERER);
    }

    /**
     * Registers a widget to be rendered by the callbackfunction when running this listener.
     *
     * @param widget the widget to render
     * @param jsWidgetRenderer the renderer to use for the widget
     * @see JSWidgetRenderer
     */
    public void addRenderWidget(OWidget widget, JSWidgetRenderer jsWidgetRenderer)
    {
        this.renderWidgets.add(new Pair<OWidget, JSWidgetRenderer>(widget, jsWidgetRenderer));
    }

    /**
     * Renders a widget to a JSWidgetRenderer with the StandardAjaxEventListener default handling.
     * Nothing is rendered if a widget device has already been created for the widget.
     *
     * @param oc the OrchidContext
     * @param widget the widget to render
     * @param jsWidgetRenderer the renderer of desire to use
     * @see JSWidgetRenderer
     */
    protected void renderWidget(OrchidContext oc, OWidget widget, JSWidgetRenderer jsWidgetRenderer)
        throws OrchidException, IOException
    {
        render(oc, new Pair<OWidget, JSWidgetRenderer>(widget, jsWidgetRenderer));
    }

    private void render(OrchidContext oc, Pair<OWidget, JSWidgetRenderer> widgetPair)
        throws OrchidException, IOException
    {
        // Assumes the context device is an AjaxDevice. Any other device type causes a
        // ClassCastException.
        AjaxDevice device = (AjaxDevice) oc.getDevice();
        OWidget widget = widgetPair.car();

        // A widget whose device already exists is skipped. A widget added twice, or also passed to
        // renderWidget, is sent only once, and the first renderer wins.
        if (!device.isWidgetDeviceAlreadyCreated(widget)) {
            // The device is created before widget.render, bound to the renderer and to the
            // widget's placeholder id.
            device.createWidgetDevice(widget,
                    widgetPair.cdr(),
                    AjaxUtil.getPlaceHolderId(widget));

            widget.render(oc);
        }
    }
}
