/*
 * Shared base for rendering devices that binds a device to an OrchidContext for one render, prints
 * localized messages through the context's message bundle, and resolves request parameters.
 * Subclasses supply print, include and getRequest. Parameter lookups are layered: getParameter and
 * getParameterObject take the first entry of a value array, getParameterValues narrows objects to
 * strings, and getParameterValueObjects reads the map, which prefers the context's parameters over
 * the servlet request's own. printLocalized and getParameterMap depend on init having run, because
 * release clears the context.
 */
package com.dorvavia.orchid.context.impl;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

public abstract class DeviceBase implements Device {
    private static Logger LOG = LogUtil.getLog();

    protected OrchidContext orchidContext;

    /**
     * Configures this device to use a given orchid context
     */
    void init(OrchidContext oc, ServletRequest request) {
        this.orchidContext = oc;

        // The cast assumes the context is an OrchidContextImpl; any failure, including a failed
        // cast, is only logged, and the device stays bound to the context.
        try {
            ((OrchidContextImpl) oc).initParameters(request);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Could initialize device parameters", e);
        }
    }

    /**
     * Should be called before making the device available to render the next time
     */
    void release() {
        orchidContext = null;
    }

    public Device printLocalized(String id) throws OrchidException, IOException {
        ResourceBundle messageBundle = orchidContext.getMessageBundle();

        // Without a bundle, the id itself is printed unchanged.
        if (messageBundle == null) {
            LOG.log(Level.FINER, "No message bundle found");
            return print(id);
        } else {
            String message = LocaleUtil.format(id, messageBundle);
            return print(message);
        }
    }

    public Device printLocalized(String id, Object[] params)
            throws OrchidException, IOException {
        ResourceBundle messageBundle = orchidContext.getMessageBundle();

        if (messageBundle == null) {
            LOG.log(Level.FINER, "No message bundle found");
            return print(id);
        }

        String message = LocaleUtil.format(id, params, orchidContext
                .getLocale(), orchidContext.getMessageBundle());

        return print(message);
    }

    public String getParameter(String psKey) {
        String[] tmp = getParameterValues(psKey);

        // An empty array yields null, just like a missing key.
        if (tmp != null && tmp.length > 0) {
            return tmp[0];
        }

        return null;
    }

    public Object getParameterObject(String psKey) {
        Object[] tmp = getParameterValueObjects(psKey);

        if (tmp != null && tmp.length > 0) {
            return tmp[0];
        }

        return null;
    }

    public String[] getParameterValues(String psKey) {
        Object[] objVec = getParameterValueObjects(psKey);

        // A String[], as servlet request maps hold, is returned as is; other arrays are filtered
        // so that non-String entries are dropped, e.g. {"a", 5, "b"} gives {"a", "b"}.
        if (objVec instanceof String[]) {
            return (String[]) objVec;
        }

        if (objVec != null) {
            ArrayList<String> strings = new ArrayList<String>();

            for (int i = 0; i < objVec.length; i++) {
                if (objVec[i] instanceof String) {
                    strings.add((String) objVec[i]);
                }
            }

            return strings.toArray(new String[strings.size()]);
        }

        return null;
    }

    public Object[] getParameterValueObjects(String psKey) {
        Map<String, ? extends Object[]> map = getParameterMap();

        if (map != null) {
            return (Object[]) map.get(psKey);
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object[]> getParameterMap() {
        Map<String, Object[]> orchidParams = ((OrchidContextImpl) orchidContext)
                .getParameterMap();

        // Context parameters, when present, fully replace the request's own; the request map is
        // used only when the context holds none.
        if (orchidParams != null) {
            return orchidParams;
        } else {
            return (Map) getRequest().getParameterMap();
        }
    }
}
