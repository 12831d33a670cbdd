package com.dorvavia.orchid.util;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.event.CustomEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.List;

/**
 * Static helpers that write JavaScript to a device or build JavaScript snippets as strings.
 */
@PublicApi
public class JSUtils {
    /**
     * Write the given lines to the device, wrapped in a JavaScript script element.
     * @param device
     * @param function
     * @throws IOException
     */
    public static void inLineScript(Device device, String... function) throws IOException {
        // Each argument is written on its own line between the tags, so calling with no lines
        // still writes an empty script element.
        device.println("<script type=\"text/javascript\">");

        for (String line : function)
            device.println(line);

        device.println("</script>");
    }

    public static void requireResource(Device device, List<String> resourcePaths) throws OrchidException, IOException {
        // quit and return if we do not have anything to resource-require
        if (resourcePaths == null || resourcePaths.size() == 0) {
            // A null or empty list writes nothing at all, not even an empty script element.
            return;
        }

        String paths = "[";
        for (int i = 0; i < resourcePaths.size(); i++) {
            paths += "\"" + resourcePaths.get(i) + "\"";
            // The separator goes between elements only. For example, "a.css" and "b.js" give
            // ["a.css", "b.js"].
            if (i != (resourcePaths.size()-1)) paths += ", ";
        }
        paths += "]";

        // The result is one statement, for example jQuery.require(["a.css", "b.js"]);, inside a
        // script element.
        inLineScript(device, "jQuery.require(" + paths + ");");
    }

    /** Prepares JavaScript code for sending an event to a Java widget from
     * within an "onclick" stuff on a HTML tag in any widget.
     *
     * @param source the widget whose compound id the event is sent to.
     *
     * @param event The CustomEvent that is to be sent.
     *
     * @param lifecycleHook the lifecycle hook passed on to the trigger, or null.
     */
    public static String createEventTriggerScript(OWidget source,
                                            CustomEvent event,
                                            String lifecycleHook)
    throws OrchidException {
        // Getting the compound id may throw OrchidException, which is why this overload declares
        // it.
        return createEventTriggerScript(source.getCompoundId(), event, lifecycleHook);
    }

    /**
     * Same as the six-argument variant, without a form to post or a local
     * context and without preserving the session timeout.
     */
    public static String createEventTriggerScript(String widgetId,
                                                CustomEvent event,
                                                String lifecycleHook) throws OrchidException {
        // The form node and local context become null, and preserveSessionTimeout becomes false.
        return createEventTriggerScript(widgetId, event, null, null, lifecycleHook, false);
    }

    /**
     * Prepare javascript for sending an event from within an "onclick" stuff on
     * a HTML tag to a Java widget.
     *
     * @param widgetId the id of the widget that is to receive the event.
     *
     * @param event the CustomEvent to send.
     *
     * @param postFormNodeId the id of a form node to post, or null.
     *
     * @param localContext JavaScript expression for the local context, or null.
     *
     * @param lifeCycleHook the lifecycle hook passed on to the trigger, or null.
     *
     * @param preserveSessionTimeout passed on to the trigger as a boolean.
     */
    public static String createEventTriggerScript(String widgetId,
                                                CustomEvent event,
                                                String postFormNodeId,
                                                String localContext,
                                                String lifeCycleHook,
                                                boolean preserveSessionTimeout){
        // Only widgetId and postFormNodeId are wrapped in double quotes. The event JSON,
        // localContext and lifeCycleHook are inserted as raw JavaScript expressions, and a null
        // one becomes the literal null. For example, widget "w1" with no other options gives
        // AjaxEventController.trigger("w1", <event json>, null, null, null, false);
        String eventString = String.format("AjaxEventController.trigger(%s, %s, %s, %s, %s, %s);"
                                         , "\"" + widgetId + "\""
                                         , event.getAsJson()
                                         , postFormNodeId != null? "\"" + postFormNodeId + "\"" : "null"
                                         , localContext != null? localContext : "null"
                                         , lifeCycleHook != null? lifeCycleHook : "null"
                                         , preserveSessionTimeout);

        return eventString;
    }
}
