/*
 * Hidden input that acts as a submit trigger. getJSEventFunction builds a submitForm call from the
 * main form, this element's id and "x". On decode, checkValues queues a SubmitEvent when the field
 * came back non-empty. The input is written with an empty value, so a value arrives only through
 * that script. Listeners of any type are stored, and getEventListeners returns those of a
 * requested class.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.SubmitEventTrigger;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OValueWidgetImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OSubmitHidden extends OValueWidgetImpl implements SubmitEventTrigger {
    private ArrayList submitListeners;
    private boolean hasWidgetEventListeners = false;
    
    public OSubmitHidden() {
        submitListeners = new ArrayList();
        setValue("x");
    }

    public void addSubmitListener(OrchidEventListener listener) {
        submitListeners.add(listener);
        // The flag is never cleared, and without any WidgetEventListener no event is queued at
        // all.
        if (listener instanceof WidgetEventListener) {
            hasWidgetEventListeners = true;
        }
    }
    
    public boolean checkValues(OrchidContext oc, String values[]) {
        // Only the first value counts: {"x"} queues an event, while {""} or no values do not.
        if (values != null && values.length > 0 && !values[0].equals("")
                && hasWidgetEventListeners) {
            ((OrchidContextImpl) oc).addWidgetEvent(this, new SubmitEvent(
                    this));
        }
        
        // note that we never ask for a component update anyway...
        return false;
    }
    
    public List getEventListeners(Class c) {
        List list = new ArrayList();
        Iterator iter = submitListeners.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (c.isInstance(o)) {
                list.add(o);
            }
        }
        
        return list;
    }

    public boolean isEnabled() {
        return true;
    }

    public String getJSEventFunction() throws OrchidException {
        // Requires a widget named mainform in the tree that is an OForm, as
        // OTemplateFormPage.createForm sets up.
        OForm form = (OForm) getTree().getWidget("mainform");

        return "submitForm(document." + form.getPublicId() + ", "
                + getJSElementId() + ", \"" + "x" + "\")";
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        device.println("<input type='hidden' name='" + getCompoundId()
                + "' " + "value ='' />");
    }
}
