/*
 * Builds FieldModel trees from the sub-input-templates listed in a ContentList, loading each
 * through the PolicyCMServer given at construction. getChildFieldModels walks the list,
 * getFieldModelForSubInputTemplate turns one reference into a FieldModel and recurses into that
 * template's own sub-templates, and getSubInputTemplate does the lookup.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.ArrayList;
import java.util.List;

public class FieldModelBuilder
{
    protected PolicyCMServer cmServer;

    public FieldModelBuilder(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    List<FieldModel> getChildFieldModels(
            ContentList subTemplates) throws CMException
    {
        List<FieldModel> childModels = new ArrayList<FieldModel>();

        // References that resolve to no input template are dropped, so the result keeps list order
        // but can be shorter than the list.
        for (int i = 0; i < subTemplates.size(); i++) {
            ContentReference cr = subTemplates
                    .getEntry(i);
            FieldModel fm = getFieldModelForSubInputTemplate(cr);
            if (fm != null) {
                childModels.add(fm);
            }
        }

        return childModels;
    }

    FieldModel getFieldModelForSubInputTemplate(ContentReference subTemplateReference)
            throws CMException
    {
        InputTemplate it = getSubInputTemplate(subTemplateReference);
        if (it == null)
            return null;

        FieldModel fm = new FieldModel();

        // The PolicyModel has to be set first because the next line writes the policy class into
        // it.
        fm.setPolicy(new PolicyModel());

        fm.getPolicy().setPolicyClass(it.getPolicyClassName());

        fm.setName(it.getName());

        ExternalContentId externalId = it.getExternalId();
        // Without an external id, the field's input template stays unset.
        if (externalId != null)
            fm.setInputTemplate(externalId.getExternalId());

        fm.getChildElements().addAll(getChildFieldModels(it.getSubTemplates()));

        return fm;
    }

    InputTemplate getSubInputTemplate(ContentReference subTemplateReference) throws CMException
    {
        InputTemplate it = null;

        ContentId id = subTemplateReference.getReferredContentId();
        ContentId refId = subTemplateReference.getReferenceMetaDataId();
        // With both a reference metadata id and a referred id, the pair is resolved as a policy
        // and cast straight to InputTemplate. With only the referred id, the content is kept only
        // if it is an InputTemplate, and otherwise null is returned.
        if (refId != null && id != null) {
            it = (InputTemplate) cmServer
                    .getPolicy(new ContentId[] { refId, id });
        }
        else {
            if (id != null) {
                ContentRead c = cmServer.getContent(id);
                if (c instanceof InputTemplate) {
                    it = (InputTemplate) c;
                }
            }
        }
        return it;
    }
}
