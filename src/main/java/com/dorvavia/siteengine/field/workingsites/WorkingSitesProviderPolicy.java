package com.dorvavia.siteengine.field.workingsites;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.MultiReference;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.WorkingSitesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the references of all its child policies (each treated as a MultiReference, the name is
 * not checked) as working sites, and adds the home department selected in the parent policy.
 */
public class WorkingSitesProviderPolicy extends PolicyImplBase implements WorkingSitesProvider {
    /**
     * Built in initSelf; getWorkingSites only delegates to it.
     */
    WorkingSitesProvider workingSitesProvider;

    protected void initSelf() {
        super.initSelf();

        try {
            List<ContentId> selectedWorkingSites = new ArrayList<ContentId>();

            // Every child is cast to MultiReference, so a child of any other type throws
            // ClassCastException. References are concatenated in child order.
            for (String policyName : (List<String>) getChildPolicyNames()) {
                MultiReference selector = (MultiReference) getChildPolicy(policyName);
                selectedWorkingSites.addAll(Arrays.asList(selector.getReferences()));
            }

            // HomeDepartment is read from the parent policy's children, not from this policy's.
            SingleReference homeDepartmentSelect = (SingleReference)getParentPolicy().getChildPolicy("HomeDepartment");

            workingSitesProvider = new WorkingSiteProviderAddHomeDepartment(selectedWorkingSites, homeDepartmentSelect, getCMServer());
        } catch (CMException e) {
            // Any failure to read references aborts initialization with an unchecked exception.
            throw new RuntimeException("Could not get working sites");
        }
    }

    public ContentId[] getWorkingSites() {
        return workingSitesProvider.getWorkingSites();
    }
}
