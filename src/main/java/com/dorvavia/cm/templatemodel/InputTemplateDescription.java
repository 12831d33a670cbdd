package com.dorvavia.cm.templatemodel;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface InputTemplateDescription
{
    public String getName();

    /**
     * Returns null when the description has no policy model set.
     */
    public String getPolicyClassName();

    /**
     * This list will contain only the outermost FieldDescriptions, in order of appearance,
     * including even FieldDescriptions which are represented in a Layout element.
     */
    public FieldDescription[] getFieldDescriptions();
}
