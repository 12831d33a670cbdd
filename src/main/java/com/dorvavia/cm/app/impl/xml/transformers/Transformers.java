/*
 * Builds and holds one instance of every transformer in this package, together with the shared
 * TemplateXMLValidator, and hands them out through getters. Each transformer receives this
 * registry in its constructor, so a transformer reaches any other one through these getters
 * instead of holding direct references. The constructor assigns the validator first and then
 * creates the transformers in a fixed order, so while it runs, the fields for transformers not yet
 * created are still null. The getters return the same instances on every call, so everything that
 * uses one registry shares the same transformer objects.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;

public class Transformers 
{
    /**
     * The only dependency passed in from outside; every transformer below is created by this
     * class.
     */
    protected TemplateXMLValidator validator;
    protected ContentListTransformer contentListTransformer;
    protected ContentListWrapperClassTransformer contentListWrapperClassTransformer;
    protected ContentListWrapperTemplateTransformer contentListWrapperTemplateTransformer;
    protected EditorTransformer editorTransformer;
    protected FieldTransformer fieldTransformer;
    protected IdParameterListTransformer idParameterListTransformer;
    protected IdParameterTransformer idParameterTransformer;
    protected InputTemplateTransformer inputTemplateTransformer;
    protected LayoutClassTransformer layoutClassTransformer;
    protected LayoutTemplateTransformer layoutTemplateTransformer;
    protected LayoutTransformer layoutTransformer;
    protected OutputTemplatesTransformer outputTemplatesTransformer;
    protected OutputTemplateTransformer outputTemplateTransformer;
    protected ParametersTransformer parametersTransformer;
    protected ParameterTransformer parameterTransformer;
    protected PolicyTransformer policyTransformer;
    protected TemplateDefinitionTransformer templateDefinitionTransformer;
    protected ViewerTransformer viewerTransformer;

    /**
     * Create all these objects, as they create cyclic references.
     */
    public Transformers(TemplateXMLValidator validator) 
    {
        // Assigned before any transformer is built, so a transformer constructor that asks for the
        // validator already sees it.
        this.validator = validator;
        // Each transformer gets this half-built registry. A constructor that called the getter for
        // a transformer created further down would get null, so transformer constructors should
        // only store the reference, as ViewerTransformer does.
        this.contentListTransformer = new ContentListTransformer(this);
        this.contentListWrapperClassTransformer = 
            new ContentListWrapperClassTransformer(this);
        this.contentListWrapperTemplateTransformer =
            new ContentListWrapperTemplateTransformer(this);
        this.editorTransformer = new EditorTransformer(this);
        this.fieldTransformer = new FieldTransformer(this);
        this.idParameterListTransformer = new IdParameterListTransformer(this);
        this.idParameterTransformer = new IdParameterTransformer(this);
        this.inputTemplateTransformer = new InputTemplateTransformer(this);
        this.layoutClassTransformer = new LayoutClassTransformer(this);
        this.layoutTemplateTransformer = new LayoutTemplateTransformer(this);
        this.layoutTransformer = new LayoutTransformer(this);
        this.outputTemplatesTransformer = new OutputTemplatesTransformer(this);
        this.outputTemplateTransformer = new OutputTemplateTransformer(this);        
        this.parametersTransformer = new ParametersTransformer(this);
        this.parameterTransformer = new ParameterTransformer(this);
        this.policyTransformer = new PolicyTransformer(this);
        this.templateDefinitionTransformer = new TemplateDefinitionTransformer(this);
        // Last transformer created; once this line has run, every getter below returns a non-null
        // instance.
        this.viewerTransformer = new ViewerTransformer(this);                                 
    }

    /**
     * Returns the validator given to the constructor; this class has no setter, so the value stays
     * the same for the life of the registry.
     */
    public TemplateXMLValidator getValidator() 
    {
        return this.validator;
    }

    /**
     * Each getter returns the single instance created in the constructor, so every caller shares
     * that transformer and any state it keeps.
     */
    public ContentListTransformer getContentListTransformer() 
    {
        return this.contentListTransformer;
    }

    public ContentListWrapperClassTransformer getContentListWrapperClassTransformer() 
    {
        return this.contentListWrapperClassTransformer;
    }

    public ContentListWrapperTemplateTransformer getContentListWrapperTemplateTransformer() 
    {
        return this.contentListWrapperTemplateTransformer;
    }

    public EditorTransformer getEditorTransformer() 
    {
        return this.editorTransformer;
    }

    public FieldTransformer getFieldTransformer() 
    {
        return this.fieldTransformer;
    }

    public IdParameterListTransformer getIdParameterListTransformer() 
    {
        return this.idParameterListTransformer;
    }

    public IdParameterTransformer getIdParameterTransformer() 
    {
        return this.idParameterTransformer;
    }

    public InputTemplateTransformer getInputTemplateTransformer() 
    {
        return this.inputTemplateTransformer;
    }

    public LayoutClassTransformer getLayoutClassTransformer() 
    {
        return this.layoutClassTransformer;
    }

    public LayoutTemplateTransformer getLayoutTemplateTransformer() 
    {
        return this.layoutTemplateTransformer;
    }

    public LayoutTransformer getLayoutTransformer() 
    {
        return this.layoutTransformer;
    }

    public OutputTemplateTransformer getOutputTemplateTransformer() 
    {
        return outputTemplateTransformer;
    }

    public OutputTemplatesTransformer getOutputTemplatesTransformer() 
    {
        return outputTemplatesTransformer;
    }

    public ParametersTransformer getParametersTransformer() 
    {
        return this.parametersTransformer;
    }

    public ParameterTransformer getParameterTransformer() 
    {
        return parameterTransformer;
    }

    public PolicyTransformer getPolicyTransformer() 
    {
        return this.policyTransformer;
    }

    public TemplateDefinitionTransformer getTemplateDefinitionTransformer() 
    {
        return this.templateDefinitionTransformer;
    }

    public ViewerTransformer getViewerTransformer() 
    {
        return this.viewerTransformer;
    }

    public String getRobotsInDisguise()
    {
        return "Optimus Prime vs Megatron - who will win?";
    }
}
