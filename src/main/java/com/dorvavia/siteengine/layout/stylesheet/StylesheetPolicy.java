package com.dorvavia.siteengine.layout.stylesheet;

import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.siteengine.standard.content.ContentBasePolicy;

import java.util.Date;

/**
 * A stylesheet of a site or page (their "css" lists): its CSS is the field "text", rendered through
 * StylesheetController, whose RendererForStyleSheets reads the content model's "modified".
 */
public class StylesheetPolicy extends ContentBasePolicy implements ModelTypeDescription
{
    /**
     * When this version was committed: the stylesheet's Last-Modified.
     */
    public Date getModified()
    {
        return getVersionInfo().getVersionCommitDate();
    }
}
