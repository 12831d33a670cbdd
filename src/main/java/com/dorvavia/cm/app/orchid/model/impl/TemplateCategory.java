/*
 * Groups template ContentInfo objects under a category name, label and major number. The list
 * passed in is held by reference, so later changes the caller makes to it show through
 * getTemplateInfos.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.util.impl.ContentInfo;

import java.util.List;

public class TemplateCategory {
    protected String categoryName;
    protected String categoryLabel;
    protected int categoryMajor;
    protected List<ContentInfo> templateInfos;

    public TemplateCategory(String categoryName, String categoryLabel, int categoryMajor,
            List<ContentInfo> templateInfos) {
        this.categoryName = categoryName;
        this.categoryLabel = categoryLabel;
        this.categoryMajor = categoryMajor;

        this.templateInfos = templateInfos;
    }
    
    public String getCategoryName() {
        return categoryName;
    }    
    
    /**
     * The id string is the category name itself, so categories with equal names share an id.
     */
    public String getCategoryIdString() {
        return categoryName;
    }
    
    public String getCategoryLabel() {
        return categoryLabel;
    }
    
    public int getCategoryMajor() {
    	return categoryMajor;
    }
    
    public List<ContentInfo> getTemplateInfos() { 
        return templateInfos;
    }

}
