package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContainerLayoutDefinition;
import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.widget.ComplexPolicyWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for handling layouts that are defined in the
 * dorvavia.Layout component groups of an input template.
 */
@PublicApi
@SuppressWarnings("javadoc")
public class LayoutUtil
{
	final static protected String CLASS = LayoutUtil.class.getName();
	final static protected Logger logger = Logger.getLogger(CLASS);

    public static final String LAYOUT_GROUP = "dorvavia.Layout";

    /**
     * Each layout has its own group named this prefix plus the layout name. Output templates are
     * looked up per context, so layout "teaser" in context "web" reads group
     * dorvavia.Layout.teaser.web.
     */
    public final static String LAYOUT_GROUP_BASE = "dorvavia.Layout.";

    public final static String LAYOUT_COUNT = "count";
    public final static String LAYOUT_NAME_PREFIX = "layoutName.";

    public final static String LAYOUT_INDEX = "layoutIndex";
    public final static String LAYOUT_LABEL = "label";

    public final static String CONTAINER_LAYOUT_ENTRY_NAME_PREFIX = "entryName.";

    public static final String LAYOUT_INPUT_TEMPLATE = "inputTemplate";
    public static final String LAYOUT_OUTPUT_TEMPLATE = "outputTemplate";

    public final static String LAYOUT_PARAMETER_PREFIX = "param.";

    private LayoutUtil()
    {
        // uninstantiable
    }

    /**
     * A missing or non-numeric count gives -1, so getLayouts then returns an empty list.
     */
    private static int getLayoutCount(Policy policy) throws CMException
    {
        String countStr = policy.getInputTemplate().getComponent(LAYOUT_GROUP, LAYOUT_COUNT);
        return StringUtil.toInt(countStr, -1);
    }

    private static ContentId getLayoutOutputTemplateId(Policy policy, String contextName,
            String layoutName) throws CMException
    {
        return policy.getInputTemplate().getContentReference(
            LAYOUT_GROUP_BASE + layoutName + "." + contextName, LAYOUT_OUTPUT_TEMPLATE);
    }

    private static ContentId getLayoutInputTemplateId(Policy policy, String layoutName) throws CMException
    {
        return policy.getInputTemplate().getContentReference(
            LAYOUT_GROUP_BASE + layoutName,
            LAYOUT_INPUT_TEMPLATE);
    }

    private static String getLayoutLabel(Policy policy, String layoutName) throws CMException
    {
        return policy.getInputTemplate().getComponent(LAYOUT_GROUP_BASE + layoutName, LAYOUT_LABEL);
    }

    /**
     * A count above zero marks the layout as a container. A missing count gives -1 and a plain
     * layout.
     */
    private static int getLayoutEntryCount(Policy policy, String layoutName) throws CMException
    {
        String countStr = policy.getInputTemplate().getComponent(LAYOUT_GROUP_BASE + layoutName, LAYOUT_COUNT);
        return StringUtil.toInt(countStr, -1);
    }

    private static String getContainerLayoutEntryName(Policy policy, String containerLayoutName, int entryIndex) throws CMException
    {
        return policy.getInputTemplate().getComponent(LAYOUT_GROUP_BASE + containerLayoutName, CONTAINER_LAYOUT_ENTRY_NAME_PREFIX + entryIndex);
    }

    private static String getContainerLayoutLayoutName(Policy policy, String containerLayoutName, int entryIndex) throws CMException
    {
        return policy.getInputTemplate().getComponent(LAYOUT_GROUP_BASE + containerLayoutName, LAYOUT_NAME_PREFIX + entryIndex);
    }

    private static String getLayoutName(Policy policy, int entryIndex) throws CMException
    {
        return policy.getInputTemplate().getComponent(LAYOUT_GROUP, LAYOUT_NAME_PREFIX + entryIndex);
    }

    /**
     * A missing or non-numeric index gives -1, which the interleaving never matches, so such a
     * layout ends up at the end.
     */
    private static int getLayoutIndex(Policy policy, String layoutName) throws CMException
    {
        String indexStr = policy.getInputTemplate().getComponent(LAYOUT_GROUP_BASE + layoutName, LAYOUT_INDEX);
        return StringUtil.toInt(indexStr, -1);
    }

    /**
     * Entry i is either entryName.i, a child policy name kept as a String, or layoutName.i, a
     * nested layout built through getLayout. entryName wins when both are set, and indexes with
     * neither are skipped. The mixed list is what initChildPolicyWidgets expects. Nested layouts
     * are built recursively, so nesting in the template has to be acyclic.
     */
    private static List getContainerLayoutEntries(Policy policy, String contextName, String containerLayoutName) throws CMException
    {
        int entryCount = getLayoutEntryCount(policy, containerLayoutName);

        ArrayList entries = new ArrayList();

        for (int i = 0; i < entryCount; i++)
        {
            String entryName = getContainerLayoutEntryName(policy, containerLayoutName, i);

            if (entryName != null)
            {
                entries.add(entryName);
            }
            else
            {
                String containedLayoutName = getContainerLayoutLayoutName(policy, containerLayoutName, i);

                if (containedLayoutName != null)
                {
                    LayoutDefinition layout = getLayout(policy, contextName, containedLayoutName);

                    if (layout != null)
                    {
                        entries.add(layout);
                    }
                }
            }
        }

        return entries;
    }

    /**
     * Every failure, including a missing input template, surfaces as CMException with key
     * cm.policy.CouldNotCreateLayout. A definition is always returned otherwise, and the output
     * template id may be null.
     */
    public static LayoutDefinition getLayout(Policy policy, String contextName, String layoutName) throws CMException
    {
        try
        {
            ContentId outputTemplateId = getLayoutOutputTemplateId(policy, contextName, layoutName);
            ContentId inputTemplateId = getLayoutInputTemplateId(policy, layoutName);

            // The input template is required, since parameter lookups fall back to it.
            if(inputTemplateId == null)
            {
                throw new CMException("Null input template in layout " + layoutName,
                        "cm.policy.CouldNotCreateLayout");
            }

            int entryCount = getLayoutEntryCount(policy, layoutName);

            LayoutDefinition definition;

            if(entryCount > 0)
            {
                definition = new ContainerLayoutDefinition();
                List containerChildEntries = getContainerLayoutEntries(policy, contextName, layoutName);
                ((ContainerLayoutDefinition) definition).setChildEntries(containerChildEntries);
            }
            else
            {
                definition = new LayoutDefinition();

            }

            definition.setOutputTemplateId(outputTemplateId);
            definition.setInputTemplateId(inputTemplateId);

            definition.setContextName(contextName);

            definition.setParameterName(layoutName); // Parameters have the same name as the layout.
            definition.setName(layoutName);

            definition.setIndex(getLayoutIndex(policy, layoutName));

            definition.setLabel(getLayoutLabel(policy, layoutName));

            return definition;
        }
        catch (Exception e)
        {
            throw new CMException("Could not create Layout", "cm.policy.CouldNotCreateLayout", e);
        }
    }

    /**
     * Layouts are read from layoutName.0 to count-1, indexes without a name are skipped, and the
     * result is sorted by layout index, with layouts that have no index kept last.
     * getInterleavedLayoutsAndPolicies reads this list in sequence, so it must be in ascending
     * layout index order.
     */
    public static List getLayouts(Policy policy, String contextName) throws CMException
    {
        ArrayList layouts = new ArrayList();

        int layoutCount = getLayoutCount(policy);

        for (int i = 0; i < layoutCount; i++)
        {
            String layoutName = getLayoutName(policy, i);

            if (layoutName != null)
            {
                LayoutDefinition layout = getLayout(policy, contextName, layoutName);

                if (layout != null)
                {
                    layouts.add(layout);
                }
            }
        }

        Collections.sort(layouts, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                int ia = ((LayoutDefinition) a).getIndex();
                int ib = ((LayoutDefinition) b).getIndex();
                ia = ia < 0 ? Integer.MAX_VALUE : ia;
                ib = ib < 0 ? Integer.MAX_VALUE : ib;
                return ia < ib ? -1 : (ia == ib ? 0 : 1);
            }
        });

        return layouts ;
    }

    /**
     * Merges layouts into the child policy sequence. A layout is placed when its index equals the
     * number of entries emitted so far. Policies claimed by container layouts are left out, since
     * the container shows them. Example: policies p, q and a layout A with index 1 give p, A, q.
     */
    public static List getInterleavedLayoutsAndPolicies(List layouts, Iterator childPolicyNames)
    {
        List interleaved = new ArrayList();
        int layoutCounter = 0;
        // Used only as a membership set of policy names.
        Map containedChildPolicyNames = new HashMap();

        for (int i = 0; i < layouts.size(); i++)
        {
            if (layouts.get(i) instanceof ContainerLayoutDefinition)
            {
                containedChildPolicyNames.putAll(((ContainerLayoutDefinition) layouts.get(i)).getUsedPolicyEntries());
            }
        }

        // The index only advances for entries that are actually added.
        int index = 0;
        while (childPolicyNames.hasNext())
        {
            // The pending layout is checked before taking the next policy, so a layout at this
            // position goes before it.
            if (layoutCounter < layouts.size())
            {
                LayoutDefinition def = (LayoutDefinition)layouts.get(layoutCounter);
                if (def.getIndex() == index)
                {
                    interleaved.add(def);
                    layoutCounter++;
                    index++;
                    continue;
                }
            }
            String childPolicyName = (String)childPolicyNames.next();
            // Skipped policies do not advance the index, so layout indexes count only entries that
            // appear.
            if (!containedChildPolicyNames.containsKey(childPolicyName))
            {
                interleaved.add(childPolicyName);
                index++;
            }
        }
        // Add remaining layouts at the end.
        for (; layoutCounter < layouts.size(); layoutCounter++)
        {
            interleaved.add(layouts.get(layoutCounter));
        }
        return interleaved;
    }

    /**
     * Initializes all child policy and layout widget entries of a
     * {@link com.dorvavia.cm.app.widget.ComplexPolicyWidget} that uses a
     * container layout.
     */
    public static void initChildPolicyWidgets(Layout widget, OrchidContext oc) throws OrchidException, CMException
    {
        // Only complex widgets host child widgets, and other widgets are left untouched.
        if (!(widget instanceof ComplexPolicyWidget)) {
            return;
        }

        if(widget.getLayoutDefinition() instanceof ContainerLayoutDefinition)
        {
            List childEntries = ((ContainerLayoutDefinition)widget.getLayoutDefinition()).getChildEntries();

            for(int i=0; i<childEntries.size(); i++)
            {
                Object entry = childEntries.get(i);

                // String entries are child policy names, and LayoutDefinition entries are nested
                // layouts.
                if(entry instanceof String)
                {
                    ComplexWidgetUtil.addChildPolicyWidget((String)entry, (ComplexPolicyWidget)widget, oc);
                }
                else if(entry instanceof LayoutDefinition)
                {
                    Layout layout = ((LayoutDefinition)entry).getLayout();
                    // The definition is set before cancelInit is asked, so the layout can read it
                    // there.
                    layout.setLayoutDefinition((LayoutDefinition)entry);
                    if(layout instanceof InitControl &&
                      (((InitControl)layout).cancelInit(widget)))
                    {
                        // cancel init of child
                    }
                    else if(layout instanceof OPolicyWidget)
                    {
                        layout.setPolicy(widget.getPolicy());
                        initializeAndAddChildLayoutWidget(layout, (LayoutDefinition)entry, (ComplexPolicyWidget)widget, oc);
                    }
                }
            }
        }
    }

    /**
     * childWidget must be an OPolicyWidget, since it is cast before being added.
     */
    public static void initializeAndAddChildLayoutWidget(Layout childWidget, LayoutDefinition layoutDefinition, ComplexPolicyWidget parentWidget, OrchidContext oc) throws CMException, OrchidException
    {
        // Policy, session, name and parent are set before the parent adds and initializes the
        // child.
        initializeChildLayoutWidget(childWidget, layoutDefinition, parentWidget);
        parentWidget.addAndInitChildPolicyWidget(oc, (OPolicyWidget)childWidget);
    }

    public static void initializeChildLayoutWidget(Layout childWidget, LayoutDefinition layoutDefinition, ComplexPolicyWidget parentWidget)
    {
        String parentName = parentWidget.getName();
        String name = layoutDefinition.getName();

        // Parent "a" and layout "b" give "a/b". A null or empty parent name leaves "b".
        if (parentName != null && parentName.length() > 0)
        {
            name = parentName + "/" + name;
        }

        childWidget.setPolicy(parentWidget.getPolicy());
        childWidget.setContentSession(parentWidget.getContentSession());

        childWidget.setName(name);
        childWidget.setParentPolicyWidget(parentWidget);
    }

    /**
     * Used internally.
     */
    private static InputTemplate getLayoutInputTemplate(LayoutDefinition layout, PolicyCMServer cmServer) throws CMException
    {
        return (InputTemplate) cmServer.getContent(layout.getInputTemplateId());
    }

    /**
     * Retrieves string parameters from an input template that is part of a
     * layout.
     *
     * Parameters stored in the input template that defines a layout that is
     * part of a content object are stored in the component group
     * <code>dorvavia.Layout.&lt;layout parameter name&gt;</code> under the
     * component name <code>param.&lt;parameter name&gt;</code>, where
     * <code>layout parameter name</code> is the parameter name of the layout.
     *
     * These parameters can also be defined in the input template of the layout,
     * but those parameters will not override parameters set in the input
     * template that instantiates the layout for a certain use.
     *
     * <p>Default parameter values should be retrieved through the
     * {@link #getLayoutParameter(String, String, LayoutDefinition, Policy)}
     * method (or
     * {@link #getLayoutIdParameter(String, ContentId, LayoutDefinition, Policy)}
     * for ContentId parameters).
     *
     * @param paramName Name of the parameter to retrieve.
     * @param layout The layout to retrieve the parameter from.
     * @param policy The input template that uses the layout. In this input
     * template, layout parameters can be set in the component group
     * <code>dorvavia.Layout.&lt;layout parameter name&gt;</code>.
     *
     * @return The parameter value as a string, or <code>null</code> no value
     * is found.
     *
     * @see #getLayoutParameter(String, String, LayoutDefinition, Policy)
     * @see #getLayoutIdParameter(String, ContentId, LayoutDefinition, Policy)
     */
    public static String getLayoutParameter(String paramName,
                                            LayoutDefinition layout, Policy policy)
    {
        String layoutName = layout.getName();
        String layoutParameterName = layout.getParameterName();

        try
        {
            String parameter = policy.getInputTemplate().getComponent(LAYOUT_GROUP_BASE + layoutParameterName,
                    LAYOUT_PARAMETER_PREFIX + paramName);

            // Only null falls back, so an empty value set by the using template is returned as is.
            if(parameter == null)
            {
                // we didn't have the parameter in the component group dorvavia.Layout.[layout parameter name]
                // for this use of the layout (input template), try to retrieve the parameter from the
                // layout input template itself. If this fails, we will encounter an exception which will
                // be caught below, and a null will be returned.
                parameter = getLayoutInputTemplate(layout, policy.getCMServer()).
                        getComponent("parameter", paramName);
            }

            return parameter;

        }
        catch (CMException cme)
        {
            String policyName = "unknown";

            try
            {
                policyName = policy.getPolicyName();
            }
            catch (Exception e)
            {
                // ignore
            }

            logger.logp(Level.WARNING, CLASS, "getLayoutIdParameter",
                    "Could not get ID parameter " + paramName + " from layout " +
                    layoutName + " in policy " + policyName, cme);

            return null;
        }
    }

    /**
     * See {@link #getLayoutParameter(String, LayoutDefinition, Policy)}
     * for un-overridable parameters inherited from the layout definition
     * input template.
     *
     * @param defaultValue will be returned if there's no value set
     * @see #getLayoutParameter(String, LayoutDefinition, Policy)
     * @see #getLayoutParameterAsBoolean(String, boolean, LayoutDefinition, Policy)
     */
    public static String getLayoutParameter(String paramName,
            String defaultValue, LayoutDefinition layout, Policy policy)
    {
        String param = getLayoutParameter(paramName, layout, policy);
        // Here an empty string counts as unset, unlike in the single-name lookup.
        if (param == null || param.length() == 0) {
            return defaultValue;
        }
        return param;
    }

    /**
     * Gets an int layout parameter. If there is no parameter of the specified
     * name or if the parameter value is not the numerical representation of an
     * integer, the supplied default value is returned.
     *
     * @see #getLayoutParameter(String, LayoutDefinition, Policy)
     * @see #getLayoutIdParameter(String, LayoutDefinition, Policy)
     * @see #getLayoutParameterAsBoolean(String, boolean, LayoutDefinition, Policy)
     */
    public static int getLayoutParameterAsInt(String paramName,
            int defaultValue, LayoutDefinition layout, Policy policy)
    {
        try
        {
            String param = getLayoutParameter(paramName, layout, policy);
            // Integer.parseInt rejects null with NumberFormatException and does not trim, so " 5"
            // gives the default.
            return Integer.parseInt(param);
        }
        catch (NumberFormatException nfe)
        {
            // drop
        }
        catch (NullPointerException npe)
        {
            // drop
        }
        return defaultValue;
    }

    /**
     * Like -
     * {@link #getLayoutParameterAsInt(String, int, LayoutDefinition, Policy)},
     * but for booleans.
     *
     * @see #getLayoutParameter(String, LayoutDefinition, Policy)
     * @see #getLayoutIdParameter(String, LayoutDefinition, Policy)
     * @see #getLayoutParameterAsInt(String, int, LayoutDefinition, Policy)
     */
    public static boolean getLayoutParameterAsBoolean(String paramName,
            boolean defaultValue, LayoutDefinition layout, Policy policy)
    {
        // Only "true" and "false" are recognised, in any letter case. Anything else gives the
        // default.
        String param = getLayoutParameter(paramName, layout, policy);
        if (param == null)
        {
            return defaultValue;
        }
        else if (param.equalsIgnoreCase("true"))
        {
            return true;
        }
        else if (param.equalsIgnoreCase("false"))
        {
            return false;
        }
        return defaultValue;
    }

    /**
     * Gets a float layout parameter. If there is no parameter of the specified
     * name or if the parameter value is not the numerical representation of a
     * float, the supplied default value is returned.
     *
     * @see #getLayoutParameter(String, LayoutDefinition, Policy)
     */
    public static float getLayoutParameterAsFloat(String paramName,
            float defaultValue, LayoutDefinition layout, Policy policy)
    {
        try
        {
            String param = getLayoutParameter(paramName, layout, policy);
            // Float.parseFloat rejects null with NullPointerException, hence the second catch.
            // Unlike parseInt it trims whitespace.
            return Float.parseFloat(param);
        }
        catch (NumberFormatException nfe)
        {
            // drop
        }
        catch (NullPointerException npe)
        {
            // drop
        }
        return defaultValue;
    }

    /**
     * Retrieves ContentId parameters from an input template that is part of a
     * layout.
     * @param paramName Name of the parameter to retrieve.
     * @param layout The layout to retrieve the parameter from.
     * @return The ContentId stored in the specified parameter, or
     * <code>null</code> if this ContentId is not found.
     *
     * @see #getLayoutParameter(String, LayoutDefinition, Policy)
     */
    public static ContentId getLayoutIdParameter(String paramName, LayoutDefinition layout, Policy policy)
    {
        String name = layout.getParameterName();

        try
        {
            // Same two-step lookup as the string variant, reading content references.
            ContentId parameter = policy.getInputTemplate().getContentReference(
                LAYOUT_GROUP_BASE + name, LAYOUT_PARAMETER_PREFIX + paramName);

            if(parameter == null)
            {
                parameter = getLayoutInputTemplate(layout, policy.getCMServer()).
                getContentReference("parameter", paramName);
            }

            return parameter;
        }
        catch (CMException cme)
        {
            String policyName = "unknown";

            try
            {
                policyName = policy.getPolicyName();
            }
            catch (Exception e)
            {
                // ignore
            }

            logger.logp(Level.WARNING, CLASS, "getLayoutIdParameter",
                    "Could not get ID parameter " + paramName + " from layout " +
                    layout.getName() + " in policy " + policyName, cme);

            return null;
        }
    }

    /**
     * @see #getLayoutIdParameter(String, LayoutDefinition, Policy)
     *
     * @param defaultId will be returned if the parameter doesn't exist
     * @return Id parameter with given name.
     */
    public static ContentId getLayoutIdParameter(String idParamName, ContentId defaultId, LayoutDefinition layout, Policy policy) {
        ContentId id = getLayoutIdParameter(idParamName, layout, policy);
        if (id == null) {
            return defaultId;
        }
        return id;
    }

    /**
     * Retrieves ContentList parameters from an input template that is part of
     * a layout.
     * @param idParamListName Name of the parameter to retrieve.
     * @param layout The layout to retrieve the parameter from.
     *
     * @return The ContentList stored in the specified parameter, or
     * <code>null</code> if this ContentList is not found.
     *
     * @see #getLayoutParameter(String, LayoutDefinition, Policy)
     */
    public static ContentListRead getLayoutIdParameterList(String idParamListName, LayoutDefinition layout, Policy policy)
    {
        String name = layout.getParameterName();

        try
        {
            ContentList list = policy.getInputTemplate().
                getContentList(LAYOUT_GROUP_BASE + name + "." + idParamListName);

            if(list == null || list.size() == 0)
            {
                list = getLayoutInputTemplate(layout, policy.getCMServer()).
                    getContentList("parameter." + idParamListName);
            }

            return list;
        }
        catch (CMException cme)
        {
            String policyName = "unknown";

            try
            {
                policyName = policy.getPolicyName();
            }
            catch (Exception e)
            {
                // ignore
            }

            logger.logp(Level.WARNING, CLASS, "getLayoutIdParameter",
                        "Could not get ID parameter " + idParamListName + " from layout " +
                        layout.getName() + " in policy " + policyName, cme);

            return null;
        }
    }

    /**
     * A non-empty label wins, and otherwise the layout name is used.
     */
    public static String getLabelOrName(LayoutDefinition layoutDef)
    {
        String label = layoutDef.getName();

        if (layoutDef.getLabel() != null && layoutDef.getLabel().length() > 0)
        {
            label = layoutDef.getLabel();
        }
        return label;
    }
}
