/*
 * Describes one field, adding its input template name to InputTemplateDescription.
 */
package com.dorvavia.cm.templatemodel;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface FieldDescription extends InputTemplateDescription
{
    public String getInputTemplate();
}
