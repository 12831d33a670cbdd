package com.dorvavia.cm.app;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represent the layout definition for a policy.
 */
 
@PublicApi
public class LayoutDefinition {
    /**
     * ContainerLayoutDefinition declares fields with these same names, which hide these inside
     * that class.
     */
    protected final static String CLASS = LayoutDefinition.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /** The index of this policy entrySection. */
    private int index;

    /**
     * This is the name of the layout that this
     * layout definition refers to.
     */
    private String layoutName;

    /**
     * This is the label of the layout that this
     * layout definition refers to.
     */
    private String layoutLabel;

    /**
     * This is the id of the input template that will be used
     * to get the symbolic name of the output template. This attribute is not
     * set for definitions of inline layouts in forms.
     */
    private ContentId inputTemplateId;

    /**
     * The id of the layout (Orchid widget output template) that
     * will be used. This is the attribute that is used to retrieve the layout.
     * Only set for inline layouts.
     */
    private ContentId outputTemplateId;

    /**
     * The context name that the layout will be used in. Needed
     * only if <code>inputTemplateId</code> is set, i.e. if the layout used
     * is not inline.
     */
    private String contextName;

    /**
     * The parameter name, only set if used from a form
     */
    private String parameterName;

    /** Returns the name of the layout. */
    public String getName() {
        return layoutName;
    }

    /**
     * Sets the name of the inline layout that will be used.
     */
    public void setName(String name) {
        this.layoutName = name;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public ContentId getOutputTemplateId() {
        return outputTemplateId;
    }

    /**
     * Sets the id of the output template that will be used
     * as the WYSIWYG widget. Only used for inline layouts.
     */
    public void setOutputTemplateId(ContentId archWidgetId) {
        this.outputTemplateId = archWidgetId;
    }

    /** Returns the label of the layout. */
    public String getLabel() {
        return layoutLabel;
    }

    /** Sets the label of the layout. */
    public void setLabel(String label) {
        this.layoutLabel = label;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Sets the index of this layout.
     */
    public void setIndex(int index) {
        this.index = index;
    }


    /**
     * Returns the id if the inputtemplate st can
     * be fetches.
     */
    public ContentId getInputTemplateId() {
        return inputTemplateId;
    }

    /**
     * Sets the id of the inputtemplate that is used to get the symbolic
     * name of the output template st can be found to define a definition
     * of an inherited layout.
     *
     * @see #setContextName(String)
     */ 
    public void setInputTemplateId(ContentId inputTemplateId) {
        this.inputTemplateId = inputTemplateId;
    }


    /** Returns the name of the context the inheritedlayout will be used in. */
    public String getContextName() {
        return contextName;
    }

    /**
     * Sets the name of the context the inherited layout will be used in.
     * If the layout is inline, i.e. #setInputTemplate not is used, this
     * attribute can be left unset.
     */
    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    /** 
     * Creates the layout widget from the output template of this definition.
     */
    public Layout getLayout() throws CMException {
        // For an inherited layout, resolves the output template from the input template by
        // contextName, falling back to the "orchid" context. The resolved id is stored in
        // outputTemplateId, so later calls skip the lookup even if contextName changes. Every
        // failure, including the CMExceptions thrown below, is rewrapped as "Could not create
        // layout", keeping the original only as the cause.
        try {
            PolicyCMServer cmServer;

            // The application from ApplicationFactory must be a CMApplication; otherwise the cast
            // fails and is rewrapped below.
            cmServer =
                ((CMApplication) ApplicationFactory.getApplication()).getPolicyCMServer();

            // Inline layouts set outputTemplateId directly. Inherited ones need inputTemplateId,
            // and a null contextName throws here when the first lookup finds nothing.
            if (outputTemplateId == null) {
                // inherited layout

                InputTemplate it =
                    (InputTemplate) cmServer.getContent(inputTemplateId);

                // find the layout id
                outputTemplateId = it.getLayoutId(contextName);

                // Skipped when the context already is "orchid", since the fallback would repeat
                // the same lookup.
                if (outputTemplateId == null && !contextName.equals("orchid"))
                    // try orchid default instead
                    outputTemplateId = it.getLayoutId("orchid");
                
            }
            // Still null means neither contextName nor "orchid" defines a layout.
            if (outputTemplateId == null) 
                throw new CMException("Null output template in layout " + layoutName,
                                      "cm.policy.CouldNotCreateLayout");

            // get the output template and create widget from it
            OutputTemplate layoutOT = (OutputTemplate) cmServer.getPolicy(outputTemplateId);

            // get the widget from the outputtemplate
            PolicyWidget pw = PolicyWidgetUtil.getPolicyWidget(layoutOT);

            // A null widget also fails this check and is reported as incorrect type.
            if (!(pw instanceof Layout)) {
                logger.logp(Level.WARNING, CLASS, "getLayout", "Layout for " + layoutName + " of incorrect type, is " + pw);
                throw new CMException("Layout of incorrect type", "cm.policy.CouldNotCreateLayout");
            }

            Layout layout = (Layout) pw;

            layout.setLayoutDefinition(this);

            return layout;
        }
        catch (Exception e) {
            throw new CMException("Could not create layout", "cm.policy.CouldNotCreateLayout", e);
        }
    }    

}
