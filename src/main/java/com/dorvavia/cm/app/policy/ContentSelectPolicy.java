/*
 * Extends the single reference with a second reference to the department holding the target, and
 * requires both when the field is required.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ContentSelectPolicy extends ContentReferencePolicy
{
    private static final String DEP_ID_COMPONENT_NAME_SUFFIX = "_dep";

    /**
     * @param departmentId Reference to the department in which the target is stored.
     */
    public void setInDepartmentId(ContentId departmentId) throws CMException {
        // Stored under reference_dep, built from the constant and not from the referenceName
        // parameter, and resolved like the main reference, so external ids and versioning apply.
        setContentReference(REFERENCE_NAME + DEP_ID_COMPONENT_NAME_SUFFIX, getResolvedContentId(departmentId));
    }

    public ContentId getInDepartmentId() throws CMException {
        return getContentReference(REFERENCE_NAME + DEP_ID_COMPONENT_NAME_SUFFIX);
    }

    /**
     * Validation of all parameters to this policy,
     */
    @Override
    public PrepareResult prepareSelf()
            throws CMException
    {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));
                
        // A required field fails if either the target or its department is missing, reporting the
        // same ValueRequired key.
        if (PolicyUtil.isRequired(this) && (getReference() == null || getInDepartmentId() == null))
        {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
        }
    
        return prepareResult;
    }

}
