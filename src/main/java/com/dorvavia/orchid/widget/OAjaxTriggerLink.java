/*
 * An input that renders as a link and fires an ajax trigger on click. initSelf builds an
 * OAjaxTriggerOnEvent for CLICK on this widget, gives it the form post source and the standard
 * busy indicator, and adds it as a child. localRender prints the anchor and then renders that
 * trigger right after it. Because the form post source is copied into the trigger during initSelf,
 * setFormPostSource must be called before initSelf to take effect. When the widget is disabled,
 * the label is shown in a span and no trigger is rendered.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.lifecyclehook.StandardAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.List;

/**
 * An input that renders as a link and fires an ajax trigger when clicked.
 */
@PublicApi
public class OAjaxTriggerLink extends OInput implements OTriggerLink {
    private String label;
    /**
     * Both flags are read only in localRender, where they choose whether and how the label is
     * encoded through CharConv.
     */
    private boolean htmlEncode = true;
    private boolean htmlEncodeNonASCII = false;
    private OWidget formPostSource;
    private OAjaxTrigger ajaxTriggerOnClick;
    
    /**
    *  @see OTriggerLink
    */
    public OAjaxTriggerLink() {
        // start with a non-null placeholder value
        setValue("x");
    }
        
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // The trigger is created only here, so localRender depends on initSelf having run first.
        ajaxTriggerOnClick = new OAjaxTriggerOnEvent(this, JsEventTriggerType.CLICK);
        ajaxTriggerOnClick.setFormPostSource(formPostSource);
        ajaxTriggerOnClick.setLifecycleHookFactory(StandardAjaxBusyIndicator.getInstance());
        
        addAndInitChild(oc, ajaxTriggerOnClick);
    }
    
    public void setFormPostSource(OWidget formPostSource) {
        this.formPostSource = formPostSource;
    }

    public void addSubmitListener(OrchidEventListener listener) {
    }

    public List getEventListeners(Class c) {
        return null;
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        if (isEnabled()) {
            // The href only calls idleCursor(). The click itself is handled by the trigger
            // rendered after the closing tag.
            device.print("<a href='javascript: idleCursor();' id='" + getCompoundId() + "' ");
    
            device.print(getAttributesString());
            device.print(">");
    
            if (htmlEncode) {
                device.print(CharConv.getCharConv(false, htmlEncodeNonASCII, false).toHTML(getLabel()));
            } else {
                device.print(getLabel());
            }
    
            device.println("</a>");
            
            // Trigger output follows the anchor and is emitted only in the enabled branch.
            ajaxTriggerOnClick.render(oc);
        } else {
            // Disabled state prints a span with just the title, single quotes escaped. It omits
            // the attributes string and the trigger.
            device.print("<span");
    
            if (getTitle() != null) {
                device.print(" title='" + getTitle().replace("'", "&#39;") + "'");
            }
    
            device.print(">");
    
            if (htmlEncode) {
                device.print(CharConv.getCharConv(false, htmlEncodeNonASCII, false).toHTML(getLabel()));
            } else {
                device.print(getLabel());
            }
    
            device.print("</span>");
        }
    }

    /**
    *  @see OTriggerLink
    */
    public String getLabel() {
        return label;
    }
    
    /**
    *  @see OTriggerLink
    */
    public void setLabel(String string) {
        label = string;
    }
}
