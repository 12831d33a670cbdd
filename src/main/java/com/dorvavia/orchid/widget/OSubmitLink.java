package com.dorvavia.orchid.widget;

import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.SubmitEventTrigger;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.impl.SubmitJSFactory;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Renders a form action link in the HTML code. The link
 * will be rendered with the child widgets, or, if there are none,
 * with the content specified by <CODE>setLabel()</CODE>.
 * <P>
 * Depending on the specific user side environment this
 * widget might be transformed into an object with
 * client side processing capabilities.
 * <p>
 * If the widget is disabled, it is rendered as a span
 * instead of an anchor (&LT;a&GT;) tag.
 */
@PublicApi
public class OSubmitLink
        extends OInput
        implements SubmitEventTrigger,OTriggerLink
{

    private SubmitJSFactory jsFactory = null;

    private ArrayList<OrchidEventListener> submitListeners;

    private boolean hasWidgetEventListeners = false;

    private String hashOnSubmit;

    private String label;

    /**
     * The label is HTML-encoded by default. Setting htmlEncode to false prints it exactly as
     * given.
     */
    private boolean htmlEncode = true;
    private boolean htmlEncodeNonASCII = false;

    /**
     * The default constructor.
     */

    public OSubmitLink()
    {
        submitListeners = new ArrayList<OrchidEventListener>();
        jsFactory = new SubmitJSFactory();

        setValue("x");
    }

    //---------------------------------------------------------
    // Attributes
    //---------------------------------------------------------

    /**
     * Set the label of the the anchor tag.
     *
     * @param label label of the link
     */
    public void setLabel(final String label)
    {
        this.label = label;
    }


    /**
     * Get the label of the anchor tag.
     *
     * @return Label of the anchor tag
     */
    public String getLabel()
    {
        return label;
    }


    /**
     * Sets the hash for the link when it is clicked.
     *
     * @param hashOnSubmit the hash init value as it should appear in the browser address bar BEFORE clicking the submit button.
     */
    public void setHashOnSubmit(String hashOnSubmit)
    {
        this.hashOnSubmit = hashOnSubmit;
    }

    /**
     * returns the <code>hashOnSubmit</code> attribute.
     *
     * @return String which is the static hash init that is printed before clicking the submit button.
     */
    public String getHashOnSubmit()
    {
        return hashOnSubmit;
    }

    /**
     * Add a submit listener
     *
     * @param listener listener to add
     */
    public void addSubmitListener(OrchidEventListener listener)
    {
        submitListeners.add(listener);
        if(listener instanceof WidgetEventListener)
        {
            hasWidgetEventListeners = true;
        }
    }


    public boolean checkValues(OrchidContext oc, String[] values)
    {
        // Only a non-empty first value counts as a click. The event is queued only if a
        // WidgetEventListener was added, and the cast requires an OrchidContextImpl.
        if (values != null && values.length > 0 && !values[0].equals(""))
        {
            if(hasWidgetEventListeners)
            {
                ((OrchidContextImpl)oc).addWidgetEventForTrigger(this, new SubmitEvent(this));
            }
        }

        // Always returns false. The click is reported only through the queued SubmitEvent.
        return false;
    }


    /**
     * Get the event listener as list
     *
     * @param c the class of the listeners
     * @return List of the listeners
     */
    public List getEventListeners(Class c)
    {
        List<OrchidEventListener> list = new ArrayList<OrchidEventListener>();
        Iterator<OrchidEventListener> iter = submitListeners.iterator();
        while (iter.hasNext())
        {
            OrchidEventListener o = iter.next();
            if (c.isInstance(o))
                list.add(o);
        }
        return list;
    }

    /**
     * Renders the HTML for this link.
     */
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        // When enabled, a hidden input plus an anchor, both keyed by getCompoundId, are written.
        // When disabled, a span without any submit script is written instead.
        if(isEnabled())
        {
            // The hidden input's name equals the anchor's id, and its value starts empty.
            device.print("<input type='hidden' name='"+
                    getCompoundId() + "' " +
                    "value ='' />");

            String jsFunction = jsFactory.createSubmitFunction(this);

            device.print("<a id='"+getCompoundId()+"' href='javascript:"+jsFunction+"'");
            device.print(getAttributesString());
            device.print(">");
            // Children take precedence, and the label is used only when there are none.
            if (getChildren().hasNext()) {
                super.localRender(oc);
            } else {
                if (htmlEncode) {
                    device.print(CharConv.getCharConv(false,
                                                      htmlEncodeNonASCII,
                                                      false).
                                 toHTML(getLabel()));
                } else {
                    device.print(getLabel());
                }
            }
            device.println("</a>");
        }
        else
        {
            device.print("<span");

            // The span prints only class, title and extra attributes, not the full attribute
            // string used on the anchor.
            if (getStylesheetClass() != null) {
                device.print(" class='" + getStylesheetClass() + "'");
            }

            if (getTitle() != null) {
                device.print(" title='" + getTitle().replace("'", "&#39;") + "'");
            }

            String extra = getExtraAttributes();
            if (extra != null) {
                device.print(" ");
                device.print(extra);
            }

            device.print(">");
            
            // The disabled span always shows the label, even when children exist.
            if (htmlEncode) {
                device.print(CharConv.getCharConv(false,
                                                  htmlEncodeNonASCII,
                                                  false).
                                     toHTML(getLabel()));
            } else {
                device.print(getLabel());
            }
            
            device.println("</span>");
        }
    }
}
