/*
 * Static helpers for ajax widgets. One builds the placeholder element id for a widget. The other
 * serializes an AjaxEvent into a flat JSON object by reflection, naming its runtime class under
 * javaClass and writing each field declared on that class.
 */
package com.dorvavia.orchid.ajax;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.widget.OWidget;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AjaxUtil
{
    private static final Logger LOG = LogUtil
            .getLog();

    /**
     * Produce an id like 'compoundId_placeHolder'.
     */
    public static String getPlaceHolderId(OWidget ajaxWidget) throws OrchidException
    {
        return ajaxWidget.getCompoundId() + "_placeHolder";
    }

    @SuppressWarnings("unchecked")
    public static String getAsJson(AjaxEvent event)
    {
        JsonObject obj = new JsonObject();

        Class<? extends AjaxEvent> cls = event.getClass();
        obj.addProperty("javaClass", cls.getCanonicalName()); 

        // getDeclaredFields returns no inherited fields, so for a subclass of AjaxEventBase the
        // widget id stored there is not written; static fields declared on the class are included.
        for (Field field : cls.getDeclaredFields()) {
            if (field.getDeclaringClass().equals(cls)) {
                try {
                    // Private fields have to be made accessible before their values can be read.
                    boolean origFieldAccessibility = field.isAccessible();
                    if (!origFieldAccessibility) {
                        field.setAccessible(true);
                    }
                    Object value = field.get(event);
                    if (value instanceof Number) {
                        obj.addProperty(field.getName(), (Number)value);
                    } else if (value instanceof Boolean) {
                        obj.addProperty(field.getName(), (Boolean)value);
                    } else {
                        obj.addProperty(field.getName(),
                                String.valueOf(value));
                    }
                } catch (Exception e) {
                    // A field that cannot be read is logged and skipped, and the remaining fields
                    // are still written.
                    LOG.log(Level.WARNING, String.format("Error while serializing json event '%s', class is '%s'.", event, event.getClass()), e); 
                }
            }
        }
        
        return new Gson().toJson(obj);
    }

}
