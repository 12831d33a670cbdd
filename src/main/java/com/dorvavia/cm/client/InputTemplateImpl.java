package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.InputTemplatePolicy;
import com.dorvavia.cm.policy.Policy;

@SuppressWarnings("deprecation")
class InputTemplateImpl extends ContentWrapper implements InputTemplate
{
    public InputTemplateImpl(Content content, CMServer cmServer)
    {
        // Content wrapper whose policy class is InputTemplatePolicy.
        super(content, InputTemplatePolicy.class);
    }

    public Policy createDefaultPolicyInstance()
    {
        return new InputTemplatePolicy();
    }

    /**
     * Gets the policy class name of the InputTemplate.
     */
    public String getPolicyClassName() throws CMException
    {
        // Stored as component "policy" in the group "dorvavia.InputTemplate".
        return getComponent("dorvavia.InputTemplate", "policy");
    }

    /**
     * Set the policy class name of this input template.
     *
     * @param policyClassName The policy class name.
     */
    public void setPolicyClassName(String policyClassName) throws CMException
    {
        setComponent("dorvavia.InputTemplate", "policy", policyClassName);
    }

    /**
     * Returns the id of the default viewer template for this input template
     * in a given context.
     *
     * @param contextName The context to retrieve viewer for.
     */
    public ContentId getViewerId(String contextName) throws CMException
    {
        // One reference per context: context "default" reads "viewer.default"; a null context
        // reads "viewer.null".
        return getContentReference("dorvavia.InputTemplate",
                "viewer." + contextName);
    }

    /**
     * Sets the default viewer template for a particular context.
     *
     * @param contextName The context to set viewer for.
     */
    public void setViewerId(String contextName, ContentId outputTemplateId)
            throws CMException
    {
        // Writes the same per-context key that getViewerId reads.
        setContentReference("dorvavia.InputTemplate",
                "viewer." + contextName, outputTemplateId);
    }

    /**
     * Returns the id of the default editor template for this input template
     * in a given context.
     *
     * @param contextName the context to retrieve editor for.
     */
    public ContentId getEditorId(String contextName) throws CMException
    {
        // Key is "editor." plus the context name, in the "dorvavia.InputTemplate" group.
        return getContentReference("dorvavia.InputTemplate",
                "editor." + contextName);
    }

    /**
     * Sets the default editor template for a particular context.
     *
     * @param contextName The context to set editor for.
     */
    public void setEditorId(String contextName, ContentId outputTemplateId)
            throws CMException
    {
        setContentReference("dorvavia.InputTemplate",
                "editor." + contextName, outputTemplateId);
    }

    /**
     * Returns the id of the default layout template for this input template
     * in a given context.
     *
     * @param contextName the context to retrieve layout for.
     */
    public ContentId getLayoutId(String contextName) throws CMException
    {
        // Key is "layout." plus the context name, in the "dorvavia.InputTemplate" group.
        return getContentReference("dorvavia.InputTemplate",
                "layout." + contextName);
    }

    /**
     * Sets the default layout template for a particular context.
     *
     * @param contextName the context to set layout for.
     */
    public void setLayoutId(String contextName, ContentId outputTemplateId)
            throws CMException
    {
        setContentReference("dorvavia.InputTemplate",
                "layout." + contextName, outputTemplateId);
    }

    /**
     * Returns available subtemplates to this input template.
     */
    public ContentList getSubTemplates() throws CMException
    {
        // Subtemplates live in the content list "dorvavia.InputTemplate.Subtemplates".
        return getContentList("dorvavia.InputTemplate.Subtemplates");
    }

    /**
     * Returns available output templates of the specified mode for this
     * input template.
     *
     * @param mode An output template mode.
     */
    public ContentList getOutputTemplates(String mode)
            throws CMException
    {
        // One list per mode: mode "x" reads "dorvavia.InputTemplate.OutputTemplates.x".
        return getContentList("dorvavia.InputTemplate.OutputTemplates." +
                              mode);
    }

	public String[] getAvailableOutputTemplateModes() throws CMException {
		// Modes are the component names stored in the group
		// "dorvavia.InputTemplate.OutputTemplateModes".
		return getComponentNames("dorvavia.InputTemplate.OutputTemplateModes");
	}

}
