/*
 * Serves a small HTTP API over JMX for request-watcher MBeans. Every call must name an application
 * in parameter a, and parameter o picks the operation. getApplications lists the application key
 * of each matching bean. Every other operation first resolves the single watcher bean for that
 * application, then reads or writes its attributes on the MBean server that MBeanHelper finds, and
 * answers with Gson-serialized JSON. getLoggedRequests turns the raw log attribute into maps of
 * display strings, which the toJSON overloads then turn into JSON trees. JMX failures surface as
 * ServletException, while a missing bean yields an error object with code NOMB.
 */
package com.dorvavia.management.troubleshooting.requestwatcher;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.util.MBeanHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestWatcherServlet extends GenericServlet {
    private static final long serialVersionUID = -671452543879851098L;
    private static final Logger LOG = LogUtil.getLog();
    
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {

        final String application = req.getParameter("a");
        
        // The check runs before the operation is read, so even getApplications, which ignores the
        // value, needs parameter a.
        if (application == null) {
            throw new ServletException("parameter a (application) is required");
        }

        MBeanServer mbeanServer = MBeanHelper.findMBeanServer(null);

        String operation = req.getParameter("o");
        
        // Listing is answered before any bean lookup because it spans all applications rather than
        // one.
        if ("getApplications".equals(operation)) {
            List<String> applications = getApplications(mbeanServer);
            res.getWriter().println(applications);
            return;
        }
        
        ObjectName managedBeanName = getRequestWatcherMBeanName(application, mbeanServer);
        // Null covers no match, more than one match, and a malformed query name.
        if (managedBeanName == null) {
            res.getWriter().print(error("NOMB", "No RequestWatcher bean found in application '%s'", application));
        } else if ("getLoggedRequests".equals(operation)) {
            // Parameter t selects the log: "longest" reads the longest-running list, and any other
            // value or none reads the latest list.
            List<Map<String,Object>> loggedRequests = getLoggedRequests(mbeanServer, managedBeanName, req.getParameter("t"));
            res.getWriter().print(new Gson().toJson(toJSON(loggedRequests)));
        } else if ("getRequestCount".equals(operation)) {
            Map<String, ?> attributes = getAttributes(mbeanServer, managedBeanName, "RequestCount");
            res.getWriter().print(new Gson().toJson(toJSON(attributes)));
        } else if ("getConfiguration".equals(operation)) {
            Map<String, ?> attributes = getAttributes(mbeanServer, managedBeanName,
                    "MaxTimeMillis", "SavedLogSize", "WatchRequests", "AllowGuiActivation", "WatcherThreadError");
            res.getWriter().print(new Gson().toJson(toJSON(attributes)));
        } else if ("setConfiguration".equals(operation)) {
            // Only parameters that parse are added, so an omitted or malformed value leaves that
            // attribute unchanged. An empty list is still passed to setAttributes and Success is
            // still reported.
            AttributeList attributeList = new AttributeList();
            Attribute maxTimeMillis = getAttributeFromParameter(req, "MaxTimeMillis");
            if (maxTimeMillis != null) {
                attributeList.add(maxTimeMillis);
            }
            Attribute logSize = getAttributeFromParameter(req, "SavedLogSize");
            if (logSize != null) {
                attributeList.add(logSize);
            }
            Attribute watchRequests = getAttributeFromParameterBoolean(req, "WatchRequests");
            // WatchRequests is dropped without notice unless the bean's AllowGuiActivation is
            // currently true, and the reply still says Success.
            if (watchRequests != null && isGuiActivationAllowed(mbeanServer, managedBeanName)) {
                attributeList.add(watchRequests);
            }
            setAttributes(mbeanServer, managedBeanName, attributeList);
            res.getWriter().print(error("OK", "Success"));                        
        } else {
            throw new ServletException("unknown operation: " + operation);
        }        
    }
    
    private JsonElement toJSON(List<Map<String, Object>> list) {
        JsonArray arr = new JsonArray();
        for (Map<String, ?> ob : list) {
            arr.add(toJSON(ob));
        }
        return arr;
    }

    /**
     * Booleans and numbers keep their JSON types, lists of maps become JSON arrays; anything else
     * becomes a string, and null becomes "null".
     */
    private JsonElement toJSON(Map<String, ?> ob) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, ?> entry : ob.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                r.addProperty(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Number) {
                r.addProperty(entry.getKey(), (Number) entry.getValue());
            } else if (entry.getValue() instanceof List) {
                // Lists are cast to lists of maps, as the stackTraces entries built by
                // getLoggedRequests are, and this recurses through the list overload.
                r.add(entry.getKey(), toJSON((List<Map<String, Object>>) entry.getValue()));
            } else {
                r.addProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        
        return r;
    }

    /**
     * A missing attribute or a non-Boolean value counts as not allowed.
     */
    private boolean isGuiActivationAllowed(MBeanServer mbeanServer, ObjectName managedBeanName)
            throws ServletException {
        Map<String, ?> attr = getAttributes(mbeanServer, managedBeanName, "AllowGuiActivation");
        Object value = attr.get("AllowGuiActivation");
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            return false;
        }
    }

    /**
     * Builds a JSON object with errorCode and errorMessage and is also used for the success reply.
     * Only the format string is parsed for % specifiers, so the application name passed as an
     * argument is inserted literally.
     */
    private String error(String errorCode, String errorMessageFormatString, Object ... errorMessageFormatArguments) {
        Map<String, String> error = new HashMap<String, String>();
        error.put("errorCode", errorCode);
        error.put("errorMessage", String.format(errorMessageFormatString, errorMessageFormatArguments));
        return new Gson().toJson(toJSON(error));
    }

    private Attribute getAttributeFromParameter(ServletRequest req, String attributeName) {
        String value = req.getParameter(attributeName);
        // Only unsigned decimal digits are accepted, so "-5", "+5" or "1.5" yield null, and a
        // match is sent as an Integer.
        if (value != null && value.matches("\\d+")) {
            return new Attribute(attributeName, Integer.parseInt(value));
        } else {
            return null;
        }
    }

    private Attribute getAttributeFromParameterBoolean(ServletRequest req, String attributeName) {
        String value = req.getParameter(attributeName);
        // Matching is exact and case-sensitive, so "TRUE" or "yes" yields null.
        if (value != null && value.matches("true|false")) {
            return new Attribute(attributeName, Boolean.valueOf(value));
        } else {
            return null;
        }
    }

    private ObjectName getRequestWatcherMBeanName(final String application, MBeanServer mbeanServer)
            throws ServletException {
        try {
            // The * in the property list lets the pattern match beans that carry further key
            // properties besides these three.
            String query = String.format("com.dorvavia:*,name=log,application=%s,group=requestwatcher", application);            
            Set<ObjectName> mbeanNames = mbeanServer
                    .queryNames(new ObjectName(query), null);
            // Zero or several matches both give null, which service reports as NOMB.
            if (mbeanNames.size() != 1) {
                return null;
            }
            return mbeanNames.iterator().next();
        } catch (MalformedObjectNameException e) {
            LOG.log(Level.WARNING, "getRequestWatcherMBeanName failed", e);
            return null;
        }
    }
    
    private List<String> getApplications(MBeanServer mbeanServer) throws ServletException {
        String query = "com.dorvavia:*,name=log,group=requestwatcher";            
        try {
            Set<ObjectName> mbeanNames = mbeanServer.queryNames(new ObjectName(query), null);
            List<String> result = new ArrayList<String>();
            
            for (ObjectName on : mbeanNames) {
                // Each name is wrapped in double quotes so that the list's toString, printed by
                // service, reads like a JSON array of strings. A bean without an application key
                // contributes "null" in quotes.
                result.add('"' + on.getKeyProperty("application") + '"');
            }
            
            return result;
        } catch (MalformedObjectNameException e) {
            throw new ServletException(e);
        }
    }

    private void setAttributes(MBeanServer server, ObjectName name,
            AttributeList attributeList) throws ServletException {
        try {
            server.setAttributes(name, attributeList);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Attributes the server cannot read are left out of the returned AttributeList, so callers
     * must allow for missing keys. Any exception from the call becomes a ServletException.
     */
    private Map<String, ?> getAttributes(MBeanServer server, ObjectName name, String ... attributes) throws ServletException {
        Map<String, Object> result = new HashMap<String, Object>();
        
        try {
            AttributeList attributeList = server.getAttributes(name, attributes);
            
            for (Object attribute : attributeList) {
                result.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
            }
            
            return result;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Splits milliseconds into h, m, s and ms parts, each followed by a space when another part
     * comes after it. For example, 3723004 gives 1h, leaving 123004, then 2m, leaving 3004, then
     * 3s, leaving 4, for "1h 2m 3s 4ms".
     */
    private String duration(long duration) {        
        StringBuilder sb = new StringBuilder();

        if (duration >= 3600000) {
            long hours = duration / 3600000;
            sb.append(hours).append("h");
            duration %= 3600000;
        }        
        
        if (duration > 60000) {
            long minutes = duration / 60000;
            if (sb.length() > 0) {
                sb.append(" ");
            }
            
            sb.append(minutes).append("m");
            duration %= 60000;
        }
        
        if (duration > 1000) {
            long seconds = duration / 1000;
            if (sb.length() > 0) {
                sb.append(" ");
            }
            
            sb.append(seconds).append("s");
            duration %= 1000;
        }        
        
        // Milliseconds are printed when nonzero or when a larger unit was written, so 0 returns
        // the empty string while 3600000 returns "1h 0ms".
        if (duration > 0 || sb.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            
            sb.append(duration).append("ms");
        }

        return sb.toString();
    }
    
    /**
     * Each logged entry is expected to be a map with Long duration and startTime, String
     * threadName, request and uuid, Boolean finished, and a stackTraces list. A missing duration
     * or startTime throws when unboxed.
     */
    public List<Map<String, Object>> getLoggedRequests(MBeanServer server, ObjectName name, String type) throws ServletException {
        String attributeName = "LatestsRequestsLog";
        
        if ("longest".equals(type)) {
            attributeName = "LongestRunningRequestsLog";
        }
        
        @SuppressWarnings("unchecked")
        List<Map<String, ?>> loggedRequests = (List<Map<String, ?>>) getAttributes(server, name, attributeName).get(attributeName);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        
        for (Map<String, ?> request : loggedRequests) {
            Long duration = (Long) request.get("duration");
            Long startTime = (Long) request.get("startTime");
            
            Map<String, Object> newEntry = new HashMap<String, Object>();
            newEntry.put("threadName", (String) request.get("threadName"));
            newEntry.put("duration", duration(duration));            
            newEntry.put("request", (String) request.get("request"));
            newEntry.put("uuid", (String) request.get("uuid"));
            newEntry.put("finished", (Boolean) request.get("finished"));
            
            List<Map<String, Object>> formattedStackTraces = new ArrayList<Map<String, Object>>();
            // Each element is a pair: index 0 holds a Long sample time on the same clock as
            // startTime, and index 1 holds the StackTraceElement array captured at that time.
            List<Object[]> stackTraces = (List<Object[]>) request.get("stackTraces");
            for (Object[] stackTrace : stackTraces) {
                StringBuffer sb = new StringBuffer();
                
                for (StackTraceElement e : (StackTraceElement[]) stackTrace[1]) {
                    sb.append(e);
                    sb.append("\n");
                }
                
                // The raw offset closes the trace text, while the timestamp field gets the same
                // offset formatted. For example, a sample 1500 after start ends the text with
                // "1500ms" and gets the timestamp "1s 500ms".
                sb.append(((Long) stackTrace[0] - startTime) + "ms");
                
                Map<String, Object> pair = new HashMap<String, Object>();
                pair.put("timestamp", duration((Long) stackTrace[0] - startTime));
                pair.put("stacktrace", sb.toString());
                formattedStackTraces.add(pair);                
            }
           
            newEntry.put("stackTraces", formattedStackTraces);
            
            result.add(newEntry);
        }
        
        return result;
    }
}
