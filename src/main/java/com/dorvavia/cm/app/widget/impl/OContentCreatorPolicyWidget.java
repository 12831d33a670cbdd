package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentCreator;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.OContentCreator;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;

/**
 * Shows an OContentCreator that creates through this field's policy, a ContentCreator such as
 * ContentCreatorPolicy. New content goes into the content the field belongs to (a department), which
 * also becomes its security parent. Policy parameters: "quickCreator" (true renders the quick creator),
 * "templateDefiningContent" (the content listing the template categories; the global ones by default).
 */
public class OContentCreatorPolicyWidget extends OFieldPolicyWidget implements Viewer, Editor
{
    private OContentCreator creator;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);
        creator = new OContentCreator();
        creator.setIsQuickCreator(PolicyUtil.getParameterAsBoolean("quickCreator", false, getPolicy()));
        addAndInitChild(oc, creator);
        creator.setContentCreator((ContentCreator) getPolicy());
        creator.setTemplateDefiningContent(PolicyUtil.getIdParameter("templateDefiningContent", getPolicy()));

        try {
            ContentId parentId = PolicyUtil.getTopPolicy(getPolicy()).getContentId().getContentId();
            creator.setSecurityParentId(parentId);
            creator.setEventDataParameter("insertTarget", parentId);
            creator.setEventDataParameter("insertTargetAsSecurityParent", Boolean.TRUE);
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        creator.render(oc);
    }
}
