/*
 * Gives a preview controller a CM client and the content path the preview is made within.
 */
package com.dorvavia.cm.app.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface PreviewControllerContext
{
    public CmClient getCmClient();
    
    public ContentId[] getPreviewPath();
}
