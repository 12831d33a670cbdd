package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.search.searchwidget.OExpandableWidgetPane;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;

/**
 * This widget shows the whole layout not in an ordinary list but in an expandable pane.
 * If the layout parameter
 * <code>&lt;parameter name=&quot;expanded&quot;&gt;true&lt;/parameter&gt;</code>
 * is included, the expandable pane will be expanded.
 */
@PublicApi
public class OExpandablePaneLayoutWidget extends OLayoutWidget
{
    private OExpandableWidgetPane expandableWidgetPane;

    /**
     * The "expanded" layout parameter, default false, sets the initial state. All child policy
     * widgets are then moved into the pane, which renders them.
     */
    @Override
    public void postInit(OrchidContext oc) throws OrchidException
    {
        /*
         * this setting sets the ExpandablePane as expanded or not.
         */
        boolean defaultExpanded = LayoutUtil.getLayoutParameterAsBoolean(
                "expanded", false,
                getLayoutDefinition(), getPolicy());
        expandableWidgetPane = new OExpandableWidgetPane(defaultExpanded);
        expandableWidgetPane.setLabel(getLayoutDefinition().getLabel());
        expandableWidgetPane.setWidgetName("expander");
        addAndInitChild(oc, expandableWidgetPane);
        Iterator i = getChildPolicyWidgets();
        while (i.hasNext()) {
            OPolicyWidget opw = (OPolicyWidget) i.next();
            expandableWidgetPane.addChildToExpandablePane(oc, opw);
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException
    {
        // A hidden layout writes nothing, not even the collapsed pane.
        if (isHidden()) {
            return;
        }
        expandableWidgetPane.render(oc);
    }

}
