package com.dorvavia.model.storage;

/**
 * Should be used when creating content in the repository
 */
public class ContentContext {

    /**
     * The external id to set on the content
     */
    private String externalId;

    /**
     * The input template name. Its id is set as the inputTemplateId reference
     * in the dorvavia.Content group on commit.
     */
    private String inputTemplateName;

    /**
     * Will cause commitDataStore to set this external id on the content
     */
    public ContentContext withExternalId(String externalId) {
        // Returns this so calls can be chained. A null id leaves the command's external id
        // unchanged at commit.
        this.externalId = externalId;
        return this;
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Will cause commitDataStore to set this input template on the content
     */
    public ContentContext withInputTemplate(String inputTemplateName) {
        // A null name skips input template handling at commit, so an update then also skips
        // copying the previous version's template.
        this.inputTemplateName = inputTemplateName;
        return this;
    }

    public String getInputTemplate() {
        return inputTemplateName;
    }

}
