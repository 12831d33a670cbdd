/*
 * Layout that groups child policy widgets and can hide itself as a whole, based on a layout
 * condition. Child handling is the same as in the field variant: LayoutUtil creates the children,
 * a typed list tracks them, and ComplexWidgetUtil stores and validates them. The condition is
 * looked up on first use from the "layout-condition" parameter and then cached, and localRender
 * asks it on every render whether to output anything.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.app.widget.impl.EmptyLayoutCondition;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

@PublicApi
public abstract class OLayoutWidget extends OAbstractPolicyWidget implements ComplexPolicyWidget, Layout {
    private LayoutDefinition definition;
    private LayoutCondition condition;
    /**
     * Filled only by addAndInitChildPolicyWidget; the typed list lets getChildPolicyWidgets return
     * Iterator<OPolicyWidget>.
     */
    protected ArrayList<OPolicyWidget> childPolicyWidgets = new ArrayList<OPolicyWidget>();

    public void initChildPolicyWidgets(OrchidContext oc) throws CMException, OrchidException {
        LayoutUtil.initChildPolicyWidgets(this, oc);
    }

    public void addAndInitChildPolicyWidget(OrchidContext oc, OPolicyWidget widget) throws CMException, OrchidException {
        addAndInitChild(oc, widget);

        childPolicyWidgets.add(widget);
    }

    public void store() throws CMException {
        ComplexWidgetUtil.storeWidgetChildren(this);
    }

    public PrepareResult validate() throws CMException {
        validationError = false;
        errorMessage = null;
        return ComplexWidgetUtil.validateWidgetChildren(this, new PrepareResult(""));
    }
    
    public Iterator<OPolicyWidget> getChildPolicyWidgets() {
        return childPolicyWidgets.iterator();
    }

    public LayoutDefinition getLayoutDefinition() {
        return definition;
    }

    public void setLayoutDefinition(LayoutDefinition definition) {
        this.definition = definition;
    }

    public String getLocalizedLabel() {
        if (getLayoutDefinition().getLabel() != null)
            return LocaleUtil.format(getLayoutDefinition().getLabel(),
                                     ((ContentSessionImpl)getContentSession()).getMessageBundle());
        return "";
    }

    /**
     * Returns the part of the name after the last slash: "a/b/tabs" gives "tabs", while a name
     * with no slash (index -1) or a leading-only slash (index 0, as in "/x") is returned whole.
     */
    protected String getLayoutName() {
    	String absoluteName = getName();
        int lastSlashIdx = absoluteName.lastIndexOf('/');
        String name = absoluteName.substring(lastSlashIdx > 0 ? lastSlashIdx + 1 : 0);
        
        return name;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        // When hidden, super.localRender is skipped, so neither this layout nor its children
        // produce output.
        if (isHidden()) {
            return;
        }
        
        super.localRender(oc);
    }

    /**
     * Cached in condition after the first successful lookup, so later changes to the
     * layout-condition parameter have no effect on this instance.
     */
    private LayoutCondition getLayoutCondition() throws CMException, OrchidException {
        if (condition != null) {
            return condition;
        }

        ContentId layoutConditionId = LayoutUtil.getLayoutIdParameter(
                "layout-condition", getLayoutDefinition(), getPolicy());

        // With no condition configured, the shared EmptyLayoutCondition instance is cached, so the
        // lookup runs only once.
        if (layoutConditionId == null) {
            condition = EmptyLayoutCondition.instance;
            return condition;
        }

        Policy policy = getPolicy().getCMServer().getPolicy(layoutConditionId);

        // A configured policy of the wrong type raises an OrchidException naming its content id,
        // class and input template external id.
        if (!(policy instanceof LayoutCondition)) {
            throw new OrchidException("layout-condition " +
                    "(" + policy.getContentId().getContentIdString() + ") " +
                    "must be a LayoutCondition but was " + policy.getClass() + " " +
                    "(input-template=" + policy.getInputTemplate().getExternalId() + ")");
        }

        // Cached only after the type check passes; a failing lookup leaves condition null, so the
        // next call tries again.
        condition = (LayoutCondition) policy;

        return condition;
    }

    /**
     * Is this layout hidden according to its layout condition.
     */
    public boolean isHidden() throws OrchidException {
        // A CMException from the lookup or the check is wrapped, so callers such as localRender
        // only handle OrchidException.
        try {
            return getLayoutCondition().isHidden(this);
        } catch (CMException e) {
            throw new OrchidException("Failed to read layout condition", e);
        }
    }
}
