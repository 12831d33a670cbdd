package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.SubmitEventTrigger;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This button produces a <code>submit</code> event when the button
 * is clicked.  This causes the form that the button is in to be submitted
 * to the server in the same way as when an OSubmitLink is clicked.
 * <P>
 * OSubmitButton is the most basic implementation of a button that
 * posts the form it is in.  There are many ways to create this type
 * of submit button.  Before using this button take a look at these other
 * options:
 * <UL>
 * <LI>OSubmitInput</LI>
 * </UL>
 */
@PublicApi
public class OSubmitButton
        extends OButton
        implements SubmitEventTrigger
{
    protected final static String CLASS = OSubmitButton.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    /**
     * Listeners are kept in the order they were added. getEventListeners returns them filtered by
     * class.
     */
    private ArrayList<OrchidEventListener> submitListeners = new ArrayList<OrchidEventListener>();
    /**
     * Set as soon as any WidgetEventListener is added and never cleared. checkValues queues an
     * event only when it is set.
     */
    private boolean hasWidgetEventListeners = false;
    private String hashOnSubmit;

    /**
     * Sets the hash for the link when it is clicked.
     * @param hashOnSubmit the hash init value as it should appear in the browser address bar BEFORE clicking the submit button.
     */
    public void setHashOnSubmit(String hashOnSubmit)
    {
        this.hashOnSubmit = hashOnSubmit;
    }

    /**
     * Returns the <code>hashOnSubmit</code> attribute.
     * @return String which is the static hash init that is printed before clicking the submit button.
     */
    public String getHashOnSubmit()
    {
        return hashOnSubmit;
    }

    public String getOnClick()
    {
        // An explicit onclick takes precedence. Otherwise one is built that copies the value into
        // the hidden input named getName() and then calls sendForm().
        if(super.getOnClick() == null)
        {
            try
            {
                String value = getValue();

                try
                {
                    // The value is URL-encoded as UTF-8, so "Save all" becomes "Save+all". A null
                    // value stays null and is concatenated as the text null.
                    if(value != null)
                        value = URLEncoder.encode(value, "UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    // Java platforms must support UTF-8, so this branch only logs and keeps the
                    // raw value.
                    logger.logp(Level.WARNING, CLASS, "getOnClick", "Failed to encode onClick value", e);
                }

                String onClickEventString = "document.mainform." + getName() + ".value=\"" + value + "\"; sendForm();";
                return onClickEventString;
            }
            catch(OrchidException oe)
            {
                // getName can throw. In that case no onclick is produced.
                logger.logp(Level.WARNING, CLASS, "getOnClick", "Could not get compound id", oe);
                return null;
            }
        }

        return super.getOnClick();
    }

    /**
     * Return the buttons unique identifier.
     *
     * @return id of button
     * @throws OrchidException if the name cannot be resolved
     */
    public String getButtonId() throws OrchidException
    {
        return getName() + "_button";
    }

    /**
     * Renders the HTML for this button.
     * @throws OrchidException if the rendering fails.
     * @throws java.io.IOException if the output fails.
     */

    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        /*
         * Rendering the button outputting attribute type, name, id,
         * onClick, and any other attributes that have been defined
         * for this component.
         */
        device.print("<input type='hidden' name='" + getName() + "' " +
                "id='" + getName() + "'/>");
        // The hidden input carries the plain name, and the button uses getButtonId, so name "save"
        // gives button id "save_button" and the two ids do not clash.
        device.print("<button ");
        device.print(" id='" + getButtonId() + "'");
        device.print(" type='" + getType() + "'");
        device.print(getAttributesString());
        device.print(">");
        // Children, when there are any, replace the value as the visible button label.
        if (getChildren().hasNext())
        {
            /*
             * iterating over the children and calling their render method
             * causing their viewable to appear
             * as the button label.
             */
            renderChildren(oc);
        }
        else
        {
            device.print(getValue());
        }
        device.print("</button>");

    }

    /**
     * Adds a submit listener.
     *
     * @param listener listener to add
     */

    public void addSubmitListener(OrchidEventListener listener)
    {
        submitListeners.add(listener);
        if (listener instanceof WidgetEventListener)
        {
            hasWidgetEventListeners = true;
        }
    }

    /**
     * Runs on form interpretation.
     *
     * @param oc Orchid context.
     * @param values values to check.
     * @return a boolean specifying a valid status.
     */

    public boolean checkValues(OrchidContext oc, String[] values)
    {
        // A missing or empty first value means this button was not the one clicked, so no event is
        // queued.
        if (values == null || values.length < 1 || values[0].equals(""))
        {
            return false;
        }

        // The cast requires the context to be an OrchidContextImpl.
        if (hasWidgetEventListeners)
        {
            ((OrchidContextImpl)oc).addWidgetEventForTrigger(this, new SubmitEvent(this));
        }
        // Always returns false. The click is reported only through the queued SubmitEvent.
        return false;
    }

    /**
     * Returns a list of listeners matching a specified class.
     * @param listenerClass class of listeners to return.
     * @return a list of object matching a specific class.
     *
     */

    public List getEventListeners(Class listenerClass)
    {
        List<OrchidEventListener> list = new ArrayList<OrchidEventListener>();

        // A new list is returned, so callers never get the internal listener list.
        Iterator<OrchidEventListener> iter = submitListeners.iterator();
        while (iter.hasNext())
        {
            OrchidEventListener listener = iter.next();
            if (listenerClass.isInstance(listener))
            {
                list.add(listener);
            }
        }
        return list;

    }
}
