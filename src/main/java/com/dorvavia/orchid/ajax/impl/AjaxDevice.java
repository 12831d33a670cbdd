/*
 * Servlet device for Ajax requests that collects output per widget instead of writing to the
 * response directly. initWriter leaves _out null, and the wrapped HttpServletResponse hands out
 * _out from getWriter, so writes go to whichever writer createWidgetDevice installed last. Each
 * widget gets at most one WidgetDeviceImpl, which holds its buffered output, its placeholder id
 * and its JS render function name and argument. initFormContent builds the parameter map from the
 * submitted form names and values. init clears both maps so that a reused device starts empty.
 */
package com.dorvavia.orchid.ajax.impl;

import com.dorvavia.orchid.ajax.renderer.JSWidgetRenderer;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.ServletDevice;
import com.dorvavia.orchid.widget.OWidget;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class AjaxDevice extends ServletDevice implements Device {

    private final Map<OWidget,WidgetDeviceImpl> widgetDevices = new HashMap<OWidget, WidgetDeviceImpl>();
    /**
     * Maps each parameter name to all values submitted under it, in submission order; the arrays
     * stored are String arrays despite the Object[] type.
     */
    private final Map<String,Object[]> requestParameterMap = new HashMap<String,Object[]>();

    protected void init(OrchidContext oc, ServletContext servletContext,
                        ServletRequest request, ServletResponse response) {
        super.init(oc, servletContext, request, response);
        requestParameterMap.clear();
        widgetDevices.clear();
    }

    protected void initResponse(ServletResponse response) {
        if (response instanceof HttpServletResponse) {
            // The wrapper's getWriter reads _out at call time, not when the response is wrapped,
            // so it follows each createWidgetDevice switch and returns null while _out is null.
            response = new HttpServletResponseWrapper((HttpServletResponse) response) {
                public PrintWriter getWriter() {
                    return _out;
                }
            };
        }

        super.initResponse(response);
    }

    /**
     * Sets _out to null. _out is replaced in createWidgetDevice().
     * @see com.dorvavia.orchid.context.impl.ServletDevice#initWriter(javax.servlet.ServletResponse)
     */
    protected void initWriter(ServletResponse response) {
        // Does not call the parent's implementation, so no writer is opened on the response and
        // output only reaches widget buffers.
        _out = null;
    }

    public void initFormContent(FormContent formContent) {
        // A null form content leaves the parameter map unchanged.
        if (formContent != null) {
            String[] names = formContent.getNames();
            String[] values = formContent.getValues();

            // Names and values are paired by index, and the loop runs over names, so values must
            // be at least as long. Repeated names accumulate: names [a, b, a] with values [1, 2,
            // 3] give a -> [1, 3] and b -> [2].
            for (int i = 0; i < names.length; i++) {
                String parameterName = names[i];
                String value = values[i];

                String[] oldValues = (String[]) requestParameterMap.get(parameterName);
                List<String> valueList = new ArrayList<String>();
                if (oldValues != null) {
                    valueList.addAll(Arrays.asList(oldValues));
                }

                valueList.add(value);
                requestParameterMap.put(parameterName, valueList.toArray(new String[0]));
            }
        }
    }

    protected void release() {
        super.release();
    }

    public Collection<WidgetDeviceImpl> getWidgetDevices() {
        // Read-only view backed by the map, so it reflects later additions; its order follows the
        // HashMap, not the creation order.
        return Collections.unmodifiableCollection(widgetDevices.values());
    }

    public Map<String,Object[]> getParameterMap() {
        // Returns the live map, not a copy, so callers can change it.
        return requestParameterMap;
    }

    /**
     * Buffers one widget's rendered output in memory, together with the JS renderer data and the
     * placeholder id used to place it on the page.
     */
    public class WidgetDeviceImpl implements WidgetDevice {

        private final StringWriter stringBuffer;
        private final PrintWriter writer;
        private final JSWidgetRendererBean renderer;
        private final String placeholderId;

        public WidgetDeviceImpl(String placeholderId, JSWidgetRendererBean jSWidgetRenderer) {
            this.renderer = jSWidgetRenderer;
            stringBuffer = new StringWriter();
            writer = new PrintWriter(stringBuffer);
            this.placeholderId = placeholderId;
        }

        public String getWidgetOutput() {
            // Flushing first includes text still held in the PrintWriter; repeated calls return
            // all output written so far.
            writer.flush();
            return stringBuffer.toString();
        }

        public String getPlaceholderId() {
            return placeholderId;
        }

        public JSWidgetRendererBean getRenderer() {
            return renderer;
        }

        public PrintWriter getWriter() {
            return writer;
        }
    }

    public boolean isWidgetDeviceAlreadyCreated(OWidget widget) {
        return widgetDevices.get(widget) != null;
    }

    public void createWidgetDevice(OWidget widget, JSWidgetRenderer jsWidgetRenderer, String placeholderId) throws WidgetDeviceAlreadyCreatedException {
        // Throws WidgetDeviceAlreadyCreatedException if the widget already has a device, so
        // callers check isWidgetDeviceAlreadyCreated first. The render function argument is
        // computed from the widget now, at creation.
        WidgetDeviceImpl widgetDevice = widgetDevices.get(widget);

        if (widgetDevice != null) {
            throw new WidgetDeviceAlreadyCreatedException("Widget already created.");
        }

        JSWidgetRendererBean jsWidgetHolderBean = new JSWidgetRendererBean(jsWidgetRenderer.getRenderFunctionName(),
                                                     jsWidgetRenderer.getRenderFunctionArgument(widget));
        widgetDevice = new WidgetDeviceImpl(placeholderId, jsWidgetHolderBean);
        widgetDevices.put(widget, widgetDevice);
        // From here until the next call, every write through the response writer lands in this
        // widget's buffer, so the widget must be rendered after this call.
        _out = widgetDevice.getWriter();
    }
}
