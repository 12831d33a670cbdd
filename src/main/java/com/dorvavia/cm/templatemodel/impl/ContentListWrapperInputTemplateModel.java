/*
 * Input template model that adds a content list wrapper class model on top of the input template
 * base data.
 */
package com.dorvavia.cm.templatemodel.impl;

public class ContentListWrapperInputTemplateModel extends InputTemplateBase
{
    ContentListWrapperClassModel wrapperClass;

    @Override
    public ContentListWrapperInputTemplateModel copy()
    {
        ContentListWrapperInputTemplateModel clwitm = new ContentListWrapperInputTemplateModel();

        if (this.wrapperClass != null) {
            // The copy points at the same ContentListWrapperClassModel object rather than a copy
            // of it, so a change to that object shows in both.
            clwitm.wrapperClass = this.wrapperClass;
        }

        super.copyData(clwitm);

        return clwitm;
    }

    public void setContentListWrapperClass(ContentListWrapperClassModel wrapperClassElement)
    {
        this.wrapperClass = wrapperClassElement;
    }

    public ContentListWrapperClassModel getContentListWrapperClass()
    {
        return wrapperClass;
    }
}
