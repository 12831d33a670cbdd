/*
 * Parameter model holding a single content id; copy puts the same ContentId reference on a new
 * instance and hands it to the superclass copyData.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.ContentId;

public class IdParameterModel extends ParameterBase
{
    private ContentId contentId;

    public IdParameterModel copy()
    {
        IdParameterModel ipm = new IdParameterModel();

        ipm.contentId = this.contentId;

        super.copyData(ipm);

        return ipm;
    }

    public ContentId getContentId()
    {
        return contentId;
    }

    public void setContentId(ContentId contentId)
    {
        this.contentId = contentId;
    }
}
