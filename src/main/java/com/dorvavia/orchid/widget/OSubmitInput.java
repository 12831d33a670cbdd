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
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * A button component based on the Submit input tag.
 * When a submit element is rendered, it can be 'clicked'
 * by the User, and cause the values for any other controls
 * to be sent to the server for processing. Furthermore
 * a submit listener can be attached to the submit 
 * element, to receive any user actions from the HTML 
 * browser.
 * 
*/
@PublicApi
public class OSubmitInput
    extends OInput 
    implements SubmitEventTrigger
{
    protected final static String CLASS = OSubmitInput.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    private ArrayList<OrchidEventListener> submitListeners;
    private boolean hasWidgetEventListeners;
    private String hashOnSubmit;

    /**
     * Default Constructor.
     */
    public OSubmitInput()
    {
        this.submitListeners = new ArrayList<OrchidEventListener>();
        // The default value "Submit" is also the label, because getLabel and setLabel read and
        // write the value.
        setValue("Submit");
        this.hasWidgetEventListeners = false;
    }

    /**
     * Gets the text label of the button.
     * @return String of the label.
     */
    
    public String getLabel()
    {
        // The label and the value are the same field, so setting one sets the other.
        return getValue();
    }

    /**
     * Sets the label of the button.
     * @param label the label to set.
     */
    
    public void setLabel(String label)
    {
        setValue(label);
    }
    
    
    /**
     * Sets the hash for the link when it is clicked.
     * 
     * @param hashOnSubmit
     *          the hash init value as it should appear in the browser address bar BEFORE clicking the submit button.
     */
    public void setHashOnSubmit(String hashOnSubmit)
    {
        this.hashOnSubmit = hashOnSubmit;
    }
    
    /**
     * returns the <code>hashOnSubmit</code> attribute.
     * 
     * @return String
     *          which is the static hash init that is printed before clicking the submit button.
     */
    public String getHashOnSubmit()
    {
        return hashOnSubmit;
    }    
    
    /**
     * Renders the HTML for this widget.
     * @throws OrchidException should be thown when 
     * the rendering fails.
     * @throws IOException should be thrown when output 
     * fails.
     */
    
    public void localRender(OrchidContext orchidContext)
        throws IOException, OrchidException
    {
        Device device = orchidContext.getDevice();
        
        /*
         * Rendering the button outputting attribute type, name, id,
         * and any other attributes that have been defined
         * for this component.
         */
        device.print("<input type='submit'");
        // Name and id both come from getName, so the two attributes are always equal.
        device.print(" name='" + getName() + "'");
        device.print(" id='" + getName() + "'");
        String value = getValue();
        // A null value leaves out the value attribute, so the browser shows its default submit
        // caption.
        if (value != null)
        {
            device.print(" value='" + CharConv.CC.toHTML(value) + "'");
        }
        device.print(getAttributesString());
        device.println(" />");
    }

    /**
     * Add a submit listener.
     * @param listener the listener to add.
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
     * Check the values returned upon interpretation 
     * of the form.
     * @param oc the Orchid context.
     * @param values the values to pass.
     * @return boolean value specifying if 
     * the check was correct or not.
     */

    public boolean checkValues(OrchidContext oc, String[] values)
    {
        // A missing or empty first value means this input was not clicked, so no event is queued.
        if (values == null || values.length < 1 || values[0].equals(""))
        {
            return false;
        }

        // The cast requires an OrchidContextImpl. The event is queued only if some listener is a
        // WidgetEventListener.
        if (hasWidgetEventListeners)
        {
            ((OrchidContextImpl)oc).addWidgetEventForTrigger(this, new SubmitEvent(this));
        }
        // Always returns false. The click is reported only through the queued SubmitEvent.
        return false;
    }

    /**
     * Get a list of event listeners based on their class.
     * @param listenerClass class of event listeners.
     * @return List of event listeners matching the class.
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
