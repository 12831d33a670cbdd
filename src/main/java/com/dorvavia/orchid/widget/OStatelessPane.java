package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Widget holding a widget that is replaceable.  To create an instance of this
 * widget you must create a class that extends this class and implement the
 * createChild() method
 */
@PublicApi
public abstract class OStatelessPane
    extends OWidgetBase
    implements OPane
{
    private OWidget myWidget;
    private String name = null;

    private boolean isActive = false;

    public void activate(OrchidContext oc)
        throws OrchidException
    {
        // The child is created on the first activation after each deactivate. Repeated activate
        // calls reuse it.
        if (myWidget == null)
        {
            myWidget = createChild(oc);
            addChild(myWidget);
            myWidget.init(oc);
        }
        isActive = true;
    }

    public void deactivate(OrchidContext oc)
    {
        // Deactivation discards the child, so nothing survives to the next activation and
        // createChild runs again.
        discardAllChildren();
        myWidget = null;
        isActive = false;
    }

    public boolean isActive()
    {
        return isActive;
    }

    public abstract OWidget createChild(OrchidContext oc);

    public OWidget getChild()
    {
        return myWidget;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getKey(OrchidContext oc)
    {
        return null;
    }
}
