package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A pane that is added to a stack pane. It can hold state between different activations, and it can 
 * also be initiated, which means that you can run special code to get maximum performance. 
 * To create a OStatefulPane instances you must extend this class and implement the 
 * createChild method. 
 * <p>
 * For simple panes which does not hold state you can consider using OStatelessPane, since this class 
 * is less complex. 
 */
@PublicApi
public abstract class OStatefulPane
    extends OWidgetBase
    implements OPane
{
    /**
     * Created once by initiate and kept across activations. It is null until then.
     */
    private OWidget myWidget;
    private String name = null;

    private boolean isActive = false;
    
    private boolean initiated = false;
    
    /**
     * Initiates this pane, which means that its child widget will be pre-created and hidden.
     * <p>
     * Only the first activation of this pane will cause this method to be triggered. You can 
     * initiate it manually before any activation.
     */
    public void initiate(OrchidContext oc) 
        throws OrchidException
    {
        // The flag makes sure createChild runs at most once, so later calls do nothing.
        if(!initiated) {
            myWidget = createChild(oc);
            addAndInitChild(oc, myWidget);
            // The pre-created child stays hidden until activate shows it.
            myWidget.setVisible(false);
            initiated = true;
        }
    }

    /**
     * Activates this widget, which means that it's content will be rendered.
     */
    public void activate(OrchidContext oc)
        throws OrchidException
    {
        if(!initiated) {
            initiate(oc);
        }

        myWidget.setVisible(true);
        isActive = true;
    }

    /**
     * For efficiency, this pane is not removed between activations. Instead it's visibility 
     * is set to 'false'. This mechanics is transparent to the application. 
     */
    public void deactivate(OrchidContext oc)
    {
        // Expects initiate or activate to have run already, because before that myWidget is null.
        myWidget.setVisible(false);
        isActive = false;
    }

    /**
     * If this pane is currently active or not.
     */
    public boolean isActive()
    {
        return isActive;
    }

    /**
     * Method to implement to create a widget for this pane.
     */
    public abstract OWidget createChild(OrchidContext oc);
    
    public OWidget getChild() {
        return myWidget;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }

    public String getName(OrchidContext oc)
    {
        return name;
    }

    public String getKey(OrchidContext oc)
    {
        return null;
    }
}
