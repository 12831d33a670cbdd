/*
 * Keeps input template settings inside the template's own content through the ContentImpl
 * accessors: components, content references and content lists, all in the group
 * "dorvavia.InputTemplate" or in groups whose names start with it. Values that depend on a context
 * are stored under a reference name built from a prefix plus the context, so each getter reads
 * exactly the slot its matching setter writes. The default policy is an InputTemplatePolicy.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.InputTemplatePolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.service.cm.api.content.ContentTransfer;

import java.util.logging.Logger;

/**
 * Implementation of <code>InputTemplate</code> interface, see its Javadoc.
 */
public class InputTemplateImpl extends ContentImpl 
    implements InputTemplate
{
    /**
     * CLASS and logger provide the entering and exiting trace in getAvailableOutputTemplateModes.
     */
    protected static final String CLASS = InputTemplateImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
	
    ///CLOVER:OFF
    public InputTemplateImpl(ClientContentContainer cmServer, ContentTransfer contentTransfer,
            boolean isWritable) 
    {
        super(cmServer, contentTransfer, isWritable);
    }
    
    @Override
    public Policy createDefaultPolicyInstance() {
        return new InputTemplatePolicy();
    }

    @Override
    public String getPolicyClassName()
        throws CMException
    {
    	// The policy class name is kept as component "policy" in group "dorvavia.InputTemplate";
    	// the setter writes the same slot.
    	return getComponent("dorvavia.InputTemplate", "policy");
    }    

    @Override
    public void setPolicyClassName (String policyClassName)
        throws CMException
    {
    	setComponent("dorvavia.InputTemplate",
                     "policy",
                     policyClassName);
    }
   
    @Override
    public ContentId getViewerId(String context) 
        throws CMException 
    {
    	// The reference name is "viewer." plus the context; for example, context "web" reads
    	// "viewer.web". A null context becomes "viewer.null" through string concatenation.
    	return getContentReference("dorvavia.InputTemplate", 
                "viewer." + context);
    }

    @Override
    public void setViewerId(String context, ContentId outputTemplateId) 
        throws CMException 
    {
        setContentReference("dorvavia.InputTemplate",
                "viewer." + context,
				outputTemplateId);
    }

    @Override
    public ContentId getEditorId (String context)
        throws CMException
    {
    	// Editor references use the "editor." prefix in the same group, so a context's editor,
    	// viewer and layout never share a name.
    	return getContentReference("dorvavia.InputTemplate",
                "editor." + context);
    }

    @Override
    public void setEditorId (String context, ContentId inputTemplateId)
        throws CMException
    {
        setContentReference("dorvavia.InputTemplate",
                "editor." + context,
				inputTemplateId);
    }
    
    @Override
    public ContentId getLayoutId (String context) 
            throws CMException
    {
        // Layout references follow the same scheme with the "layout." prefix.
        return getContentReference("dorvavia.InputTemplate", 
                "layout." + context);
    }           

    @Override
    public void setLayoutId (String context, ContentId layoutTemplateId)
            throws CMException
    {
        setContentReference("dorvavia.InputTemplate",
                "layout." + context,
                layoutTemplateId);
    }           

    @Override
    public ContentList getSubTemplates() 
        throws CMException
    {
        // A single list for all subtemplates, in its own group and not keyed by context.
        return getContentList("dorvavia.InputTemplate.Subtemplates");
    }

    @Override
    public ContentList getOutputTemplates(String mode)
        throws CMException
    {
        // One content list per mode, e.g. mode "web" reads
        // "dorvavia.InputTemplate.OutputTemplates.web".
        return getContentList("dorvavia.InputTemplate.OutputTemplates." + mode);
    }

    @Override
    public String[] getAvailableOutputTemplateModes()
        throws CMException
    {
        final String methodName = "getAvailableOutputTemplateModes";
        // The finally block logs the exit even when getComponentNames throws.
        logger.entering(CLASS, methodName);
        try {
            // The mode names are the component names found in this group.
            return getComponentNames("dorvavia.InputTemplate.OutputTemplateModes");
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }
    ///CLOVER:ON
}
