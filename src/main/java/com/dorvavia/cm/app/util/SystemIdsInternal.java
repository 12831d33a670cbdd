package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;

/**
 * Ids of special content for internal use, given as external ids.
 */
public class SystemIdsInternal
{
    /** The external id of the AutoSaveConfig policy */
    public static final ContentId AUTOSAVE_CONFIG 
        = new ExternalContentId("p.AutoSaveConfig");
}
