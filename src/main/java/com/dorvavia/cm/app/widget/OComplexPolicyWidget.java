package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps its own list of child policy widgets next to the generic children. Store and validate run
 * on this widget first, then on every listed child.
 */
@PublicApi
public abstract class OComplexPolicyWidget extends OAbstractPolicyWidget
    implements ComplexPolicyWidget
{
    /** Widgets for child policies */
    protected ArrayList childPolicyWidgets = new ArrayList();


    public void initChildPolicyWidgets(OrchidContext oc)
        throws CMException, OrchidException
    {
        ComplexWidgetUtil.initChildPolicyWidgets(this, oc);
    }


    /**
     * Remove all children.
     */
    public void discardChildPolicyWidgets(OrchidContext oc)
        throws CMException, OrchidException
    {
        Iterator children = getChildPolicyWidgets();

        while (children.hasNext())
        {
            OWidget child = (OWidget) children.next();
            this.discardChild(child);
        }

        // The list is cleared only after every child has been discarded, so the iterator is never
        // used over a list that is changing.
        childPolicyWidgets.clear();
    }


    /**
     * This will add and initialize the widget. It uses addAndInitChild
     * and also adds it to the childPolicyWidgets list
     */
    public void addAndInitChildPolicyWidget(OrchidContext oc,
                                            OPolicyWidget widget)
        throws OrchidException
    {
        addAndInitChild(oc, widget);

        // The widget is added to the list only after addAndInitChild returns. If init throws, the
        // widget is not listed and store and validate skip it.
        childPolicyWidgets.add(widget);
    }


    public Iterator getChildPolicyWidgets() {
        return childPolicyWidgets.iterator();
    }


    // Implementation of com.dorvavia.cm.app.widget.ComplexPolicyWidget -------

    /**
     * For this implementation this actually means that the {@link #storeSelf} is
     * called on this widget and all the childwidgets.
     */
    public void store()
        throws CMException
    {
        this.storeSelf();
        ComplexWidgetUtil.storeWidgetChildren(this);
    }


    @Override
    public PrepareResult validate()
        throws CMException
    {
        // Reset before validateSelf so an error from an earlier validation does not carry over
        // into this one.
        validationError = false;
        errorMessage = null;
        PrepareResult prepareResult = this.validateSelf();
        return ComplexWidgetUtil.validateWidgetChildren(this, prepareResult);
    }
}
