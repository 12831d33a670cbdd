/*
 * Stores a user's home department reference in the user's content through CMUserUtil and exposes
 * it as a SingleReference. Setting checks that the target is marked as a home department, and
 * prepareSelf rejects a user without one. The versioned parameter, read once in initSelf, controls
 * whether the given id is used as is or first rebuilt through the ContentId copy constructor.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.app.policy.SystemPolicy;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.app.util.impl.HomeDepartmentUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policy.UserDataPolicy;

public class HomeDepartmentSelectPolicy extends UserDataPolicy implements SingleReference, SystemPolicy {
    public final static String PARAMETER_VERSIONED_REFERENCE = "versioned";
    public final static boolean DEFAULT_VERSIONED_VALUE = false;
    protected boolean versioned;

    public void initSelf() {
        // Falls back to DEFAULT_VERSIONED_VALUE, false, when the parameter is not given.
        versioned = PolicyUtil.getParameterAsBoolean(PARAMETER_VERSIONED_REFERENCE, DEFAULT_VERSIONED_VALUE, this);
    }

    public boolean isVersioned() {
        return versioned;
    }

    public void setHomeDepartmentId(ContentId homeDepartmentId) throws CMException {
        // A null id is ignored silently, so the current reference can not be cleared this way.
        if (homeDepartmentId == null) {
            return;
        }

        if (!versioned) {
            homeDepartmentId = new ContentId(homeDepartmentId);
        }

        // Returning on an unchanged id skips fetching the target and its home-department check.
        if (homeDepartmentId.equals(getHomeDepartmentId())) {
            return;
        }

        ContentRead homeDepartment = getCMServer().getContent(homeDepartmentId);
        if (HomeDepartmentUtil.isHomeDepartment(homeDepartment)) {
            CMUserUtil.setHomeDepartmentId(getContentInternal(), homeDepartmentId);
        } else {
            // Nothing is stored when the target is an ordinary department.
            throw new OperationFailureException("Can not add user to department that is not a home department", "cm.field.homeDepartmentSelect.CantAddToOrdinaryDepartment");
        }
    }

    public ContentId getHomeDepartmentId() throws CMException {
        return CMUserUtil.getHomeDepartmentId(getContentInternal());
    }

    public ContentId getReference() throws CMException {
        return getHomeDepartmentId();
    }

    public void setReference(ContentId reference) throws CMException {
        setHomeDepartmentId(reference);
    }

    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));
        // Only presence is checked here, not whether the stored target is still a home department.
        if (getHomeDepartmentId() == null) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.field.homeDepartmentSelect.required");
        }
        return prepareResult;
    }
}
