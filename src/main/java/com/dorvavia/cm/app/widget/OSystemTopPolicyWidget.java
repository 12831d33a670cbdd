/*
 * Builds the widget tree for a content's system view: a selector widget holds one page for the
 * content's own layouts and child policies, then one page per system template.
 * initChildPolicyWidgets must run first, because it creates the selectLayout field that
 * addSystemLayout and createContainerLayout attach pages to. The user page interleaves layout
 * definitions with child policy names when the content has layouts for the session's context, and
 * otherwise gets one widget per child policy. Each system page wraps the "orchid" viewer chosen
 * for this content loaded under that system template.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.impl.OPageSelectLayoutWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.Iterator;
import java.util.List;

/**
 * The widget to use when showing the Contents system layout.
 */
@PublicApi
public class OSystemTopPolicyWidget extends OComplexPolicyWidget implements Editor, Viewer {
    // ================ FIELDS ===================================================

    private OPageSelectLayoutWidget selectLayout;

    // ================ METHODS ==================================================

    public void initChildPolicyWidgets(OrchidContext oc) throws CMException, OrchidException {
        /*
          The structure:

          OSystemTopPolicyWidget
             OPageSelectLayoutWidget ("selectlayout")
                 OPageLayoutWidget ("userlayout")
                     OPolicyWidget for each layout or child policy of this content

                 OPageLayoutWidget for each system template
                     viewer widget of the system template

            */

        // ------------ "selectlayout" --------------

        selectLayout = new OPageSelectLayoutWidget();
        // The selector shares this widget's policy and content session, so every page beneath it
        // works on the same content.
        selectLayout.setPolicy(getPolicy());
        selectLayout.setContentSession(getContentSession());
        selectLayout.setName("selectlayout");
        // a layout widget reads its layout's parameters (its condition) when rendered
        selectLayout.setLayoutDefinition(new LayoutDefinition());
        selectLayout.setParentPolicyWidget(this);

        addAndInitChildPolicyWidget(oc, selectLayout);

        // ------------ "userlayout" ----------------

        // create container page for user
        LayoutDefinition userLayoutDefinition = new LayoutDefinition();
        InputTemplate inputTemplate = getPolicy().getInputTemplate();
        // The tab label comes from the input template's "dorvavia.Client" component. When that is
        // absent, the policy name is used instead.
        String inputTemplateLabel = inputTemplate.getComponent("dorvavia.Client", "label");

        if (inputTemplateLabel == null) {
            inputTemplateLabel = getPolicy().getPolicyName();
        }
        // The label joins two strings, each passed through LocaleUtil.format with the same message
        // bundle: the "cm.label.Template" message, then ": ", then the template label or policy
        // name.
        userLayoutDefinition.setLabel(LocaleUtil.format("cm.label.Template",
                                                        oc.getMessageBundle())
                                      + ": "
                                      + LocaleUtil.format(inputTemplateLabel,
                                                          oc.getMessageBundle()));

        OPageLayoutWidget userLayout = new OPageLayoutWidget();
        userLayout.setPolicy(getPolicy());
        userLayout.setContentSession(getContentSession());
        userLayout.setName("userlayout");
        // The user page's parent is the selector, not this widget, so it becomes one of the
        // selector's pages next to the system pages added later.
        userLayout.setParentPolicyWidget(selectLayout);
        userLayout.setLayoutDefinition(userLayoutDefinition);

        // It is added before any system page, so it is the selector's first page.
        selectLayout.addAndInitChildPolicyWidget(oc, userLayout);

        // insert layouts of first level
        Policy policy = getPolicy();
        // Layouts are looked up under the session's context name, so the same content can show
        // different layouts in different contexts.
        List layouts = LayoutUtil.getLayouts(policy, getContentSession().
                                             getContextName());

        // Only one of the two branches below consumes this iterator, and each starts from its
        // first name.
        Iterator childPolicyNames = policy.getChildPolicyNames().iterator();

        if (layouts.size() > 0) {
            // The interleaved list mixes LayoutDefinition entries with String child policy names;
            // the loop tells them apart by type.
            layouts = LayoutUtil.getInterleavedLayoutsAndPolicies(layouts, childPolicyNames);

            for (int i = 0; i < layouts.size(); i++) {
                Object obj = layouts.get(i);

                if (obj instanceof LayoutDefinition) {
                    LayoutDefinition layoutDefinition =
                        (LayoutDefinition) layouts.get(i);
                    Layout layout = layoutDefinition.getLayout();

                    // Layouts that are not OPolicyWidget instances are skipped, as are list
                    // entries of any other type.
                    if (layout instanceof OPolicyWidget) {
                        LayoutUtil.initializeAndAddChildLayoutWidget(layout,
                                                                     layoutDefinition, userLayout, oc);
                    }
                } else if (obj instanceof String) {
                    String childPolicyName = (String) obj;
                    ComplexWidgetUtil.addChildPolicyWidget(childPolicyName, userLayout, oc);
                }

            }
        } else {
            // With no layouts, each child policy gets its own widget on the user page, in the
            // order getChildPolicyNames returns them.
            while (childPolicyNames.hasNext()) {
                String childPolicyName = (String) childPolicyNames.next();

                ComplexWidgetUtil.addChildPolicyWidget(childPolicyName, userLayout, oc);
            }
        }

        PolicyCMServer cmServer = getPolicy().getCMServer();
        // Each system template is named by external id and resolved to a content id on every call;
        // this array's order is the order of the pages after the user page.
        String[] systemTemplates =
            new String[] { "p.VersionList", "p.BranchList", "p.ContentInspector" };

        for (int i = 0; i < systemTemplates.length; i++) {
            ExternalContentId externalInputTemplateId =
                new ExternalContentId(systemTemplates[i]);
            ContentId inputTemplateId =
                cmServer.findContentIdByExternalId(externalInputTemplateId);

            addSystemLayout(oc, inputTemplateId);
        }
    }

    /**
     * Adds one selector page for a system template, named after the template and labelled with its
     * "dorvavia.Client" label, holding the template's viewer widget.
     */
    private void addSystemLayout(OrchidContext oc, ContentId inputTemplateId)
        throws CMException, OrchidException {
        PolicyCMServer cmServer = getPolicy().getCMServer();
        InputTemplate inputTemplate =
            (InputTemplate) cmServer.getContent(inputTemplateId);
        String name = inputTemplate.getName();
        String label = inputTemplate.getComponent("dorvavia.Client", "label");

        OPageLayoutWidget systemLayout = createContainerLayout(label, name, selectLayout);

        // The page is added to the selector before its own child is created, so its viewer is
        // attached to a page that is already in the tree.
        selectLayout.addAndInitChildPolicyWidget(oc, systemLayout);

        // This content's id is loaded under the system template only to pick the matching viewer
        // widget.
        Policy tmpPolicy =
            cmServer.getPolicy(getPolicy().getContentId(),
                                        inputTemplateId);
        PolicyWidget testWidget =
            PolicyWidgetUtil.getViewer("orchid", tmpPolicy);

        // The viewer is then given this widget's own policy, not tmpPolicy, so it shows the
        // current content.
        testWidget.setPolicy(getPolicy());

        testWidget.setContentSession(getContentSession());
        testWidget.setName(name);
        testWidget.setParentPolicyWidget(systemLayout);

        // The cast needs getViewer to return an OPolicyWidget; any other PolicyWidget type throws
        // ClassCastException here.
        systemLayout.addAndInitChildPolicyWidget(oc, (OPolicyWidget) testWidget);
    }

    /**
     * Builds a page widget that is neither added nor initialised; its fresh LayoutDefinition
     * carries only the label, set as given, null included. The caller must add and initialise it.
     */
    private OPageLayoutWidget createContainerLayout(String label, String name, PolicyWidget parent) {
        LayoutDefinition layoutDef = new LayoutDefinition();

        layoutDef.setLabel(label);

        OPageLayoutWidget layout = new OPageLayoutWidget();

        layout.setPolicy(getPolicy());

        layout.setContentSession(getContentSession());
        layout.setName(name);
        layout.setParentPolicyWidget(parent);
        layout.setLayoutDefinition(layoutDef);

        return layout;
    }
}
