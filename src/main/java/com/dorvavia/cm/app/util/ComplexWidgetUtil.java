/*
 * Creates, wires and drives the child widgets of a composite policy widget. initChildPolicyWidgets
 * walks the policy's child names, merged with its layout definitions when any exist. For each
 * child it picks an editor or viewer by session mode, names it under the parent, shares the
 * parent's content session and parent link, then has the parent add and initialize it. Children or
 * layouts implementing InitControl can veto their own setup through cancelInit, and the store and
 * validate helpers forward to every child that is an OPolicyWidget.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.widget.ComplexPolicyWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class providing methods commonly used by classes that are base widgets for other
 * widgets and need to accomodate them.
 *
 */
@PublicApi
public class ComplexWidgetUtil {
    protected final static String CLASS = ComplexWidgetUtil.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    private ComplexWidgetUtil() {
    }

    /**
     * Layouts are looked up from the policy and the session's context name. When there are none,
     * children are added in the order getChildPolicyNames yields them.
     */
    @SuppressWarnings("unchecked")
    public static void initChildPolicyWidgets(ComplexPolicyWidget widget, OrchidContext oc) throws CMException, OrchidException {
        // get all layouts
        List layouts = LayoutUtil.getLayouts(widget.getPolicy(), widget.getContentSession().getContextName());

        // get all group names
        Iterator groupNames = widget.getPolicy().getChildPolicyNames().iterator();

        if (layouts.size() > 0) {
            // we have layouts defined, we need to take them into account
            // maybe they contain interleaved nulls and/or group names, merge them
            List interleaved = LayoutUtil.getInterleavedLayoutsAndPolicies(layouts, groupNames);

            for (int i = 0; i < interleaved.size(); i++) {
                Object obj = interleaved.get(i);
                // Each LayoutDefinition's Layout is linked back to its definition. It becomes a
                // child only when it is an OPolicyWidget and, if it implements InitControl, its
                // cancelInit returns false; other layouts are dropped without a warning.
                if (obj instanceof LayoutDefinition) {
                    LayoutDefinition layoutDefinition = (LayoutDefinition) interleaved.get(i);
                    Layout layout = layoutDefinition.getLayout();
                    layout.setLayoutDefinition((LayoutDefinition) obj);

                    if (layout instanceof InitControl && ((InitControl) layout).cancelInit(widget)) {
                        // Don't initialize this widget.
                    } else if (layout instanceof OPolicyWidget) {
                        LayoutUtil.initializeAndAddChildLayoutWidget(layout, layoutDefinition, widget, oc);
                    }
                } else if (obj instanceof String) {
                    // String entries are child policy names and are handled as in the no-layout
                    // path; null entries and entries of any other type are ignored.
                    addChildPolicyWidget((String) obj, widget, oc);
                }
            }

        } else {
            // no layout defined
            while (groupNames.hasNext()) {
                String groupname = (String) groupNames.next();
                addChildPolicyWidget(groupname, widget, oc);
            }
        }
    }

    /**
     * Returns null with a warning when the parent policy has no child of that name; otherwise
     * defers to the Policy overload.
     */
    public static OPolicyWidget addChildPolicyWidget(String groupName, ComplexPolicyWidget widget, OrchidContext oc) throws CMException, OrchidException {
        Policy childPolicy = widget.getPolicy().getChildPolicy(groupName);

        // there should always be a child policy
        if (childPolicy == null) {
            logger.logp(Level.WARNING, CLASS, "addChildPolicyWidget", "Child policy " + groupName +
                    " is not child of " + widget.getPolicy().getPolicyName());
            return null;
        }

        return addChildPolicyWidget(childPolicy, widget, oc);
    }

    /**
     * Null comes back both when getChildPolicyWidget finds no widget and when the child's
     * cancelInit vetoes setup against this parent, so callers cannot tell the two apart from the
     * result.
     */
    public static OPolicyWidget addChildPolicyWidget(Policy childPolicy, ComplexPolicyWidget widget, OrchidContext oc) throws CMException, OrchidException {
        OPolicyWidget childWidget = getChildPolicyWidget(widget.getContentSession(), childPolicy);
        if (childWidget == null) {
            logger.logp(Level.WARNING, CLASS, "addChildPolicyWidget", "Child policy widget " + childWidget + " was null");
            return null;
        }

        if (childWidget instanceof InitControl && ((InitControl) childWidget).cancelInit(widget)) {
            // Don't initialize this widget.
            return null;
        }

        initializeAndAddChildPolicyWidget(childWidget, widget, oc);
        return childWidget;
    }

    /**
     * The child's name, session and parent link are set before the parent's
     * addAndInitChildPolicyWidget runs with the Orchid context.
     */
    public static void initializeAndAddChildPolicyWidget(OPolicyWidget childWidget, ComplexPolicyWidget parentWidget, OrchidContext oc) throws CMException, OrchidException {
            initializeChildPolicyWidget(childWidget, parentWidget);
            parentWidget.addAndInitChildPolicyWidget(oc, childWidget);
    }

    public static void initializeChildPolicyWidget(OPolicyWidget childWidget, ComplexPolicyWidget parentWidget) throws CMException {
        // Child names are paths. A parent named article and an input template named body give
        // article/body, while a null or empty parent name leaves just body.
        String parentName = parentWidget.getName();

        // get the name, also in case of group
        String name = childWidget.getPolicy().getInputTemplate().getName();

        // just name if no parent
        if (parentName != null && parentName.length() > 0) {
            // name based on parent
            name = parentName + "/" + name;
        }

        childWidget.setContentSession(parentWidget.getContentSession());

        childWidget.setName(name);

        childWidget.setParentPolicyWidget(parentWidget);
    }

    /**
     * Any mode other than 2 gives a viewer. A null from PolicyWidgetUtil is returned unchanged,
     * and a widget that is not an OPolicyWidget fails the cast with ClassCastException.
     */
    public static OPolicyWidget getChildPolicyWidget(ContentSession contentSession, Policy childPolicy) throws CMException {
        OPolicyWidget childWidget;
        // mode 2 is edit mode
        if (contentSession.getMode() == 2) {
            childWidget = (OPolicyWidget)PolicyWidgetUtil.getEditor(contentSession.getContextName(), childPolicy);
        } else {
            childWidget = (OPolicyWidget)PolicyWidgetUtil.getViewer(contentSession.getContextName(), childPolicy);
        }
        return childWidget;
    }

    /**
     * Children are stored in the parent's iteration order. A CMException from one child stops the
     * loop, leaving later children unstored.
     */
    public static void storeWidgetChildren(ComplexPolicyWidget widget) throws CMException {
        Iterator i = widget.getChildPolicyWidgets();

        while (i.hasNext()) {
            OWidget child = (OWidget) i.next();

            if (child instanceof OPolicyWidget) {
                ((OPolicyWidget) child).store();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static PrepareResult validateWidgetChildren(ComplexPolicyWidget widget, PrepareResult prepareResult) throws CMException {
        for (Iterator i = widget.getChildPolicyWidgets(); i.hasNext();) {
            OWidget child = (OWidget) i.next();

            // With a null prepareResult no child is validated and null is returned. Otherwise each
            // OPolicyWidget child's result is nested into the given result, and that same object
            // is returned.
            if (prepareResult != null && child instanceof OPolicyWidget) {
                PrepareResult childPrepareResult = ((OPolicyWidget) child).validate();

                // add result of child as child
                prepareResult.addChild(childPrepareResult);
            }
        }

        return prepareResult;
    }
}
