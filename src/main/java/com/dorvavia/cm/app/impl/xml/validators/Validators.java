/*
 * Builds and holds one instance of each template XML validator, forming a registry through which
 * the validators reach one another and the owning TemplateXMLValidator. Every validator except
 * ClassValidator receives this registry in its constructor and later looks up its collaborators
 * through the getters; for example, TemplateDefinitionValidator calls getOutputTemplateValidator()
 * for each output template. Because collaborators are fetched at validation time and the shown
 * constructors only store the registry, the order of construction inside the constructor does not
 * affect them.
 */
package com.dorvavia.cm.app.impl.xml.validators;

import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;

public class Validators {

    /**
     * There is one field per validator kind. Each is created once in the constructor and shared by
     * every caller, so any state held inside a validator is shared too.
     */
    protected ChildElementValidator childElementValidator;
    protected ClassValidator classValidator;
    protected ContentListWrapperClassValidator contentListWrapperClassValidator;
    protected ContentListWrapperTemplateValidator contentListWrapperTemplateValidator;
    protected EditorValidator editorValidator;
    protected FieldValidator fieldValidator;
    protected IdParameterListValidator idParameterListValidator;
    protected IdParameterValidator idParameterValidator;
    protected InputTemplateValidator inputTemplateValidator;
    protected LayoutClassValidator layoutClassValidator;
    protected LayoutTemplateValidator layoutTemplateValidator;
    protected LayoutValidator layoutValidator;
    protected OutputTemplatesValidator outputTemplatesValidator;
    protected OutputTemplateValidator outputTemplateValidator;
    protected ParametersValidator parametersValidator;
    protected ParameterValidator parameterValidator;
    protected PolicyValidator policyValidator;
    protected TemplateDefinitionValidator templateDefinitionValidator;
    protected ViewerValidator viewerValidator;
    
    /**
     * This is the enclosing TemplateXMLValidator, exposed through getValidator() so that
     * validators such as OutputTemplateValidator can call its check methods.
     */
    protected TemplateXMLValidator validator;
    
    public Validators(TemplateXMLValidator validator)
    {
        // The reference is stored before the validators are built, so it is already set if any of
        // them reads it during construction.
        this.validator = validator;
        
        // The registry is passed out while still under construction, so later fields are null at
        // this point; this is harmless for the shown constructors because they only keep the
        // reference.
        childElementValidator = new ChildElementValidator(this);
        // ClassValidator is the only one built without the registry, so it cannot reach other
        // validators through it.
        classValidator = new ClassValidator();
        contentListWrapperClassValidator = new ContentListWrapperClassValidator(this);
        contentListWrapperTemplateValidator = new ContentListWrapperTemplateValidator(this);
        editorValidator = new EditorValidator(this);
        fieldValidator = new FieldValidator(this);
        idParameterListValidator = new IdParameterListValidator(this);
        idParameterValidator = new IdParameterValidator(this);
        inputTemplateValidator = new InputTemplateValidator(this);
        layoutClassValidator  = new LayoutClassValidator(this);
        layoutTemplateValidator = new LayoutTemplateValidator(this);
        layoutValidator = new LayoutValidator(this);
        outputTemplatesValidator  = new OutputTemplatesValidator(this);
        outputTemplateValidator = new OutputTemplateValidator(this);
        parametersValidator = new ParametersValidator(this);
        parameterValidator = new ParameterValidator(this);
        policyValidator = new PolicyValidator(this);
        templateDefinitionValidator = new TemplateDefinitionValidator(this);
        viewerValidator = new ViewerValidator(this);
    }

    public ChildElementValidator getChildElementValidator()
    {
        return childElementValidator;
    }

    public ClassValidator getClassValidator()
    {
        return classValidator;
    }

    public ContentListWrapperClassValidator getContentListWrapperClassValidator()
    {
        return contentListWrapperClassValidator;
    }

    public ContentListWrapperTemplateValidator getContentListWrapperTemplateValidator()
    {
        return contentListWrapperTemplateValidator;
    }

    public EditorValidator getEditorValidator()
    {
        return editorValidator;
    }

    public FieldValidator getFieldValidator()
    {
        return fieldValidator;
    }

    public IdParameterListValidator getIdParameterListValidator()
    {
        return idParameterListValidator;
    }

    public IdParameterValidator getIdParameterValidator()
    {
        return idParameterValidator;
    }

    public InputTemplateValidator getInputTemplateValidator()
    {
        return inputTemplateValidator;
    }

    public LayoutClassValidator getLayoutClassValidator()
    {
        return layoutClassValidator;
    }

    public LayoutTemplateValidator getLayoutTemplateValidator()
    {
        return layoutTemplateValidator;
    }

    public LayoutValidator getLayoutValidator()
    {
        return layoutValidator;
    }

    public OutputTemplatesValidator getOutputTemplatesValidator()
    {
        return outputTemplatesValidator;
    }

    public OutputTemplateValidator getOutputTemplateValidator()
    {
        return outputTemplateValidator;
    }

    public ParametersValidator getParametersValidator()
    {
        return parametersValidator;
    }

    public ParameterValidator getParameterValidator()
    {
        return parameterValidator;
    }

    public PolicyValidator getPolicyValidator()
    {
        return policyValidator;
    }

    public TemplateDefinitionValidator getTemplateDefinitionValidator()
    {
        return templateDefinitionValidator;
    }

    public ViewerValidator getViewerValidator()
    {
        return viewerValidator;
    }

    /**
     * Returns the TemplateXMLValidator given to the constructor, not a validator from this
     * registry; callers use it for checkInputTemplateIsField and checkExternalId.
     */
    public TemplateXMLValidator getValidator()
    {
        return validator;
    }
    
    
}
