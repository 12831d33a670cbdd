/*
 * Renders a collapsible section as two sibling divs: a folded div with an expand arrow and label,
 * and an expanded div with a fold arrow, label and the pane's child widgets. Only one of them is
 * shown, chosen by an inline display style. The state lives as "true" or "false" in a hidden
 * input, which isExpanded reads. Clicking a label calls the expandPane or foldPane script with the
 * ids of both divs and the hidden input. When a widget name is set, postInit finds the top policy
 * widget and reads the state from its content session, and postDecode writes the decoded state
 * back under the same key.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A pane that is either expanded or folded showing an OWidget either.
 * Provides a link and a javascript method to expand and fold the pane. 
 * **/
@PublicApi
public class OExpandableWidgetPane extends OWidgetBase implements
        HasJSDependencies {

    /**
     * Arrow images created in initSelf. The expand arrow goes in the folded div and the fold arrow
     * in the expanded div.
     */
    private OImage expandImage;
    private OImage foldImage;
    /**
     * The only store of the expanded state; setExpanded, isExpanded and the session restore all go
     * through its string value.
     */
    protected OHidden expandStatus;
    /**
     * Labels for each div. initLabel gives both the same localized text, and a null label renders
     * nothing.
     */
    protected OWidget labelExpanded;
    protected OWidget labelFolded;
    /**
     * Widgets shown inside the expanded div's fieldset, rendered in insertion order.
     */
    private List<OWidget> expandablePaneWidgets;
    /**
     * Passed through LocaleUtil.format in initSelf; null means no label widgets are created.
     */
    private String label;
    
    private String policyName;
    /**
     * Stays null unless a widget name was set and a policy widget ancestor was found, which turns
     * off both reading and storing the state in the session.
     */
    private OAbstractPolicyWidget topWidget;
    private String widgetName;
    private String surroundWithDivCssClass = null;

    public OExpandableWidgetPane() {
        this(false);
    }

    /**
     * The hidden input must exist before setExpanded, which writes its value.
     */
    public OExpandableWidgetPane(boolean defaultExpanded) {
        this.expandablePaneWidgets = new ArrayList<OWidget>();
        this.expandStatus = new OHidden();
        setExpanded(defaultExpanded);
    }

    @Override
    public void init(OrchidContext oc) throws OrchidException {
        super.init(oc);
    }

    /**
     * The label and images built here are needed by localRender. Every widget in the pane list at
     * this point is added and initialized as a child.
     */
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        if (label != null) {
            initLabel(oc, label);
        }
        addAndInitChild(oc, expandStatus);

        this.expandImage = new OImage();
        addAndInitChild(oc, expandImage);
        expandImage.setAltText(">");
        expandImage.setSrc(oc.getPathHandler().getImageDirPath()
                + "/icons/expand_arrow_right.png");

        expandImage.setStyle("position: relative; vertical-align: middle");

        foldImage = new OImage();
        addAndInitChild(oc, foldImage);
        foldImage.setAltText("V");
        foldImage.setSrc(oc.getPathHandler().getImageDirPath()
                + "/icons/fold_arrow_down.png");
        foldImage.setStyle("position: relative; vertical-align: middle");

        for (Iterator<OWidget> i = expandablePaneWidgets.iterator(); i.hasNext();) {
            OWidget widget = i.next();
            addAndInitChild(oc, widget);
        }
    }

    /**
     * Restoring needs the parent chain, so it runs after init. Without a widget name, the state
     * from the constructor or from setExpanded is kept.
     */
    @Override
    protected void postInit(OrchidContext orchidContext) throws OrchidException {
        super.postInit(orchidContext);
        if (widgetName != null) {
            findTopWidgetAndParentName();
            getExpandedStateFromContentSession();
        }
    }

    /**
     * Overwrites the hidden value only when the session holds a value under the key; a missing
     * entry keeps the current state.
     */
    private void getExpandedStateFromContentSession() {
        Boolean value = isExpanded();
        if (topWidget != null) {
            ContentSession contentSession = topWidget.getContentSession();
            value = (Boolean) contentSession
                    .getValue(getExpandedStateKey());
            if (value != null) {
                expandStatus.setValue(Boolean.toString(value.booleanValue()));
            }
        }
    }

    /**
     * Walks up to the first OAbstractPolicyWidget ancestor and takes its name. It then uses the
     * top widget of that ancestor's content session, which need not be the ancestor itself. With
     * no such ancestor, both fields stay null.
     */
    private void findTopWidgetAndParentName() {
        OWidget parent;
        for (parent = this.getParent(); parent != null
                && !(parent instanceof OAbstractPolicyWidget); parent = parent
                .getParent()) {
        }

        if (parent instanceof OAbstractPolicyWidget) {
            policyName = ((OAbstractPolicyWidget) parent).getName();
            ContentSession contentSession = ((OAbstractPolicyWidget) parent)
                    .getContentSession();
            PolicyWidget policyWidget = contentSession.getTopWidget();
            topWidget = (OAbstractPolicyWidget) policyWidget;
        }
    }

    /**
     * Runs after decoding, so isExpanded reads the hidden input's decoded value. The result is
     * stored as a Boolean under the key that getExpandedStateFromContentSession reads.
     */
    public void postDecode(OrchidContext oc) throws OrchidException {
        super.postDecode(oc);
        if (topWidget != null) {
            ContentSession contentSession = topWidget.getContentSession();
            contentSession.setValue(getExpandedStateKey(), isExpanded());
        }
    }

    /**
     * Example: policy name "search" and widget name "advanced" give "search/advanced_expanded".
     */
    private Object getExpandedStateKey() {
        return policyName + '/' + widgetName + "_expanded";
    }

    /**
     * For a pane with compound id p, this gives foldPane('p_expand', 'p_fold', <hidden input id>).
     * The expand script takes the same arguments in the same order.
     */
    private String getJSFoldScript() throws OrchidException {
        return "foldPane('" + getCompoundIdExpandDiv() + "', '"
                + getCompoundIdFoldDiv() + "', '"
                + this.expandStatus.getCompoundId() + "')";
    }

    private String getJSExpandScript() throws OrchidException {
        return "expandPane('" + getCompoundIdExpandDiv() + "', '"
                + getCompoundIdFoldDiv() + "', '"
                + this.expandStatus.getCompoundId() + "')";
    }

    /**
     * Both divs are always written, and the inactive one gets display: none, so the client can
     * switch without a new request. The hidden input is printed first, outside both divs.
     */
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        Device device = oc.getDevice();

        this.expandStatus.render(oc);

        boolean expanded = isExpanded();

        // The folded div is visible only while not expanded, and its label span runs the expand
        // script.
        device.print("<div class=\"expander expander-folded\" id=\"");
        device.print(getCompoundIdFoldDiv());
        if (expanded) {
            device.print("\" style=\"display: none\">");
        } else {
            device.print("\" style=\"display: block\">");
        }

        device.print("<span class=\"label\" onclick=\"" + getJSExpandScript()
                + "\">");

        expandImage.render(oc);
        renderLabelFolded(oc, device);
     
        device.print("</span>");
        device.print("</div>");

        // The expanded div has the reverse visibility and holds the fold label and the pane
        // widgets inside a fieldset.
        device.print("<div class=\"expander expander-expanded\" id=\"");
        device.print(getCompoundIdExpandDiv());
        if (!expanded) {
            device.print("\" style=\"display: none\">");
        } else {
            device.print("\" style=\"display: block\">");
        }
        
        device.print("<fieldset>");

        device.print("<span class=\"label\" onclick=\"" + getJSFoldScript() + "\">");
        foldImage.render(oc);

        renderLabelExpanded(oc, device);
        device.print("&nbsp");
        
        device.print("</span>");

        renderExpandablePane(oc);

        device.print("</fieldset></div>");
    }

    protected void renderLabelExpanded(OrchidContext oc, Device device)
            throws IOException, OrchidException {
        if (this.labelExpanded != null) {
            device.print("<span class=\"label\">");
            this.labelExpanded.render(oc);
            device.print("</span>");
        }

    }

    protected void renderLabelFolded(OrchidContext oc, Device device)
            throws IOException, OrchidException {
        if (this.labelFolded != null) {
            device.print("<span class=\"label\">");
            this.labelFolded.render(oc);
            device.print("</span>");
        }

    }


    /**
     * With a CSS class set, all pane widgets are wrapped in one div carrying that class exactly as
     * given.
     */
    private void renderExpandablePane(OrchidContext oc) throws OrchidException,
            IOException {
        
        if(surroundWithDivCssClass != null) {
            oc.getDevice().println("<div class='" + surroundWithDivCssClass + "'>");
        }
            
        for (OWidget widget : expandablePaneWidgets) {
            widget.render(oc);
        }
        
        if(surroundWithDivCssClass != null) {
            oc.getDevice().println("</div>");
        }
    }

    /**
     * Two separate text outputs are needed because each div renders its own label widget.
     */
    protected void initLabel(OrchidContext oc, String label)
            throws OrchidException {

        String localizedLabel = LocaleUtil.format(label, oc.getMessageBundle());

        labelExpanded = new OTextOutput();
        ((OTextOutput) labelExpanded).setText(localizedLabel);
        addAndInitChild(oc, labelExpanded);

        labelFolded = new OTextOutput();
        ((OTextOutput) labelFolded).setText(localizedLabel);
        addAndInitChild(oc, labelFolded);
    }

    /**
     * The child is initialized now only if it is an OWidgetBase that reports itself uninitialized;
     * other widgets are just listed.
     */
    public void addChildToExpandablePane(OrchidContext oc,
            OWidget childWidget) throws OrchidException {

        if (childWidget instanceof OWidgetBase
                && !((OWidgetBase) childWidget).isInitialized()) {
            addAndInitChild(oc, childWidget);
        }
        this.expandablePaneWidgets.add(childWidget);
    }

    /**
     * Only lists the child. It is added and initialized when initSelf walks the list.
     */
    public void addChildToExpandablePaneLazyInit(
            OWidget childWidget) throws OrchidException {
        this.expandablePaneWidgets.add(childWidget);
    }

    public void setExpanded(boolean expanded) {
        this.expandStatus.setValue(Boolean.toString(expanded));
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Boolean.valueOf accepts "true" in any case and treats anything else, including null, as
     * false.
     */
    public boolean isExpanded() {
        return Boolean.valueOf(this.expandStatus.getValue()).booleanValue();
    }

    /**
     * The div ids are the compound id plus _fold or _expand, so both are unique per pane.
     */
    protected String getCompoundIdFoldDiv() throws OrchidException {
        return getCompoundId() + "_fold";
    }

    protected String getCompoundIdExpandDiv() throws OrchidException {
        return getCompoundId() + "_expand";
    }

    @Override
    public String[] getJSScriptDependencies() {
        return new String[] { "script/dorvavia-ui.js" };
    }
    
    public void setWidgetName(String name) {
        this.widgetName = name;
    }

    public void setSurroundContentWithDiv(String cssClass) {
        this.surroundWithDivCssClass = cssClass;
    }
}
