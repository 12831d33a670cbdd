/*
 * Carries the client and preview path that a preview controller reads, and hands them back
 * unchanged from its getters.
 */
package com.dorvavia.cm.app.preview;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CmClient;

public class PreviewControllerContextImpl
    implements PreviewControllerContext
{
    private final CmClient _cmClient;
    private final ContentId[] _previewContext;

    public PreviewControllerContextImpl(CmClient cmClient)
    {
        _cmClient = cmClient;
        // With no path given, an empty array is stored, so getPreviewPath never returns null.
        _previewContext = new ContentId[0];
    }
    
    public PreviewControllerContextImpl(CmClient cmClient, 
            ContentId[] previewContext)
    {
        _cmClient = cmClient;
        
        if (previewContext != null) {
            // The caller's array itself is stored, so later changes to it show through
            // getPreviewPath.
            _previewContext = previewContext;
        } 
        else {
            _previewContext = new ContentId[0];
        }
    }
    
    public CmClient getCmClient()
    {
        return _cmClient;
    }
    
    public ContentId[] getPreviewPath()
    {
        return _previewContext;
    }   
}
