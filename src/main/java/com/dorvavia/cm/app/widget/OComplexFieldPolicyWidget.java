/*
 * Base class for field widgets that contain child policy widgets. addAndInitChildPolicyWidget both
 * initializes a child and records it in childPolicyWidgets, in the order children are added. store
 * and validate handle this widget first and then delegate the children to ComplexWidgetUtil.
 * localRender renders only the recorded children, in that same order.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

@PublicApi
public abstract class OComplexFieldPolicyWidget extends OFieldPolicyWidget
        implements ComplexPolicyWidget {

    /**
     * Only children added through addAndInitChildPolicyWidget appear here, and this list decides
     * both render order and what getChildPolicyWidgets returns.
     */
    protected ArrayList childPolicyWidgets = new ArrayList();

    public OComplexFieldPolicyWidget() {
    }

    protected OComplexFieldPolicyWidget(String cssClassName) {
        super(cssClassName);
    }
            
    @Override
    public void initChildPolicyWidgets(OrchidContext oc)
            throws CMException, OrchidException {
        ComplexWidgetUtil.initChildPolicyWidgets(this, oc);
    }
    
    @Override
    public void addAndInitChildPolicyWidget(OrchidContext oc, OPolicyWidget widget) throws OrchidException {
        addAndInitChild(oc, widget);
        childPolicyWidgets.add(widget);
    }

    @Override
    public Iterator getChildPolicyWidgets() {
        return childPolicyWidgets.iterator();
    }
    
    @Override
    public void store()
            throws CMException {
        // The widget's own values are stored before its children's.
        storeSelf();
        ComplexWidgetUtil.storeWidgetChildren(this);
    }
    
    @Override
    public PrepareResult validate() throws CMException {
        // Clears the error state from earlier validation runs, so a stale error does not survive.
        // The validateSelf result is then combined with the children's results.
        validationError = false;
        errorMessage = null;

        PrepareResult prepareResult = validateSelf();

        return ComplexWidgetUtil.validateWidgetChildren(this, prepareResult);
    }
    
    @Override
    public void localRender(OrchidContext oc)
            throws OrchidException,
                   IOException {
        // Writes no markup of its own; each recorded child renders in turn.
        for (Iterator iter = childPolicyWidgets.iterator();
             iter.hasNext();) {
            OWidget childWidget = (OWidget) iter.next();

            childWidget.render(oc);
        }
    }
}
