/*
 * Lets an editor turn the home-department mark of a content on or off. setHomeDepartment only
 * records the choice; prepareSelf applies it through HomeDepartmentUtil, unless it would remove
 * the mark from a department that still has user content among its security children.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.SystemPolicy;
import com.dorvavia.cm.app.util.impl.HomeDepartmentUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;

/**
 * Policy for choosing whether the content is a home department.
 */
public class HomeDepartmentCreatorPolicy extends ChildlessPolicyImplBase implements SystemPolicy {

    /**
     * Stays false until setHomeDepartment is called, so a prepare without a choice leaves the
     * stored mark untouched.
     */
    private boolean homeDepartmentSet;
    private boolean isHomeDepartment;

    /**
     * Reports the stored mark, not a choice still pending in the fields.
     */
    public boolean isHomeDepartment() throws CMException {
        return HomeDepartmentUtil.isHomeDepartment(getContentUnwrapped());        
    }

    public void setHomeDepartment(boolean isHomeDepartment) throws CMException {
        this.homeDepartmentSet = true;
        this.isHomeDepartment = isHomeDepartment;
    }
    
    @Override
    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));
        if (homeDepartmentSet) {
            // Only a switch from on to off is checked; enabling, or keeping it off, proceeds. On
            // refusal the stored mark is left as it was.
            if (!isHomeDepartment &&
                    HomeDepartmentUtil.isHomeDepartment(getContentUnwrapped()) && hasUsers()) {
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage("cm.field.HomeDepartmentCreator.disableNotAllowedWhenHasUsers");
                return prepareResult;
            }
            HomeDepartmentUtil.setHomeDepartment(getContentUnwrapped(), isHomeDepartment);
        }
        return prepareResult;
    }

    private boolean hasUsers() throws CMException {
        PolicyCMServer cmServer = getCMServer();
        ContentId[] securityChildren = cmServer.getSecurityChildren(new ContentId(getContentUnwrapped().getContentId()));
        // A user counts when a security child's major matches the one registered under the name
        // UserData.
        int userDataMajor = cmServer.getMajorByName("UserData");
        for (ContentId securityChild : securityChildren) {
            if (userDataMajor == securityChild.getMajor()) {
                return true;
            }
        }
        return false;
    }
}
