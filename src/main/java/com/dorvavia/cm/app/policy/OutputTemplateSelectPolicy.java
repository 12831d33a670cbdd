/*
 * Exposes the content's output template id for one mode as this field's reference, so the
 * inherited reference accessors read and write that template setting instead of a separately
 * stored reference. The mode comes from the "mode" parameter, read once in initSelf with "www" as
 * default; until initSelf has run, mode is null.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A field used for selecting the output template of the content
 * for the configured mode.
 */
@PublicApi
public class OutputTemplateSelectPolicy
    extends ContentReferencePolicy
    implements SystemPolicy
{
    
    public static final String PARAMETER_MODE = "mode";
    public static final String DEFAULT_MODE_VALUE = "www";
    private String mode;

    public void initSelf() {
        super.initSelf();
        
        mode = 
            PolicyUtil.getParameter(OutputTemplateSelectPolicy.PARAMETER_MODE,
                                    DEFAULT_MODE_VALUE,
                                    this);
    }

    /**
     * Sends the inherited reference setter to the output template of the configured mode.
     */
    public void setReference(ContentId reference_)
        throws CMException
    {
        setOutputTemplateId(reference_);
    }

    public ContentId getReference()
        throws CMException 
    {
        return getOutputTemplateId();
    }

    public void setOutputTemplateId(ContentId contentId_) throws CMException {
        // The id passes through getResolvedContentId before it is stored for the mode.
        getContent().setOutputTemplateId(mode,
                                         getResolvedContentId(contentId_));
    }

    public String getMode()
    {
        return mode;
    }
    
    public ContentId getOutputTemplateId() throws CMException {
        return getContent().getOutputTemplateId(mode);
    }
}
