/*
 * Holds a content list wrapper class name as a string, and copy returns a separate holder with the
 * same value.
 */
package com.dorvavia.cm.templatemodel.impl;

public class ContentListWrapperClassModel
{
    private String contentListWrapperClass;

    /**
     * Declared to return Object, so callers must cast the result.
     */
    public Object copy()
    {
        ContentListWrapperClassModel clwcm = new ContentListWrapperClassModel();

        clwcm.contentListWrapperClass = this.contentListWrapperClass;

        return clwcm;
    }

    public void setContentListWrapperClass(String contentListWrapperClass)
    {
        this.contentListWrapperClass = contentListWrapperClass;
    }

    public String getContentListWrapperClass()
    {
        return contentListWrapperClass;
    }
}
