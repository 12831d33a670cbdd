/*
 * Turns a content list name into a slot path under a page layout. For a content whose policy is a
 * Page, the prefix is the policy name of its selected layout. Otherwise, or when loading the
 * policy fails, the fixed prefix pageLayout/selected is used.
 */
package com.dorvavia.cm.webservice.publish;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.siteengine.structure.Page;

public class StringTranslatorLayoutContentListName implements StringTranslator
{
    private PolicyCMServer cmServer;

    public StringTranslatorLayoutContentListName(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    @Override
    public String translate(ContentRead content,
            String originalContentListName)
    {
        String prefix = "pageLayout/selected";
        
        try
        {
            Policy policy = cmServer.getPolicy(content.getContentId());
            if(policy instanceof Page)
            {
                // if the policy is not a page, we use a default prefix
                Page page = (Page) policy;
                Policy layout = page.getSelectedPageLayout();
                prefix =  layout.getPolicyName();
            }            
        }
        catch (CMException e)
        {
            // Empty catch. Use default prefix.
        }
      
        // Example: a non-page content and the name main give
        // pageLayout/selected/main/slotElements.
        return prefix + "/" + originalContentListName + "/slotElements";
    }
}
