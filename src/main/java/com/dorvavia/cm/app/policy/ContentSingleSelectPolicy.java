/*
 * Validates what a single content reference may point to: prepareSelf checks the target against
 * parameters for articles, departments and resource types, and reports at most one localized error
 * key.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.Resource;
import com.dorvavia.cm.client.Article;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

@PublicApi
public class ContentSingleSelectPolicy extends ContentReferencePolicy
{
    /**
     * Whether the reference may point to an article, from the parameter
     * allowArticles. Defaults to true.
     */
    public boolean allowArticles()
    {
    	return PolicyUtil.getParameterAsBoolean("allowArticles", true, this);
    }

    /**
     * Whether the reference may point to a department, from the parameter
     * allowDepartments. Defaults to true.
     */
    public boolean allowDepartments()
    {
    	return PolicyUtil.getParameterAsBoolean("allowDepartments", true, this);
    }


    /**
     * Resource types the reference may point to, from the comma or space
     * separated parameter acceptResourceTypes. An empty set accepts any target.
     */
    public Set acceptResourceTypes()
    {
        Set set = new HashSet();
        String types = StringUtil.notNull(PolicyUtil.getParameter("acceptResourceTypes", this));
        // Commas and spaces both separate types, and runs of them yield no empty entries, so
        // "image, video" gives image and video.
        StringTokenizer st = new StringTokenizer(types, ", ");

        while (st.hasMoreTokens()) {
            String type = st.nextToken();

            set.add(type);
        }

        return set;
    }

    /** 
     * Validation of all parameters to this policy, 
     */
    @Override
    public PrepareResult prepareSelf()
            throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));

        // Each failing check overwrites errorMessage, so the last one wins: a resource type error
        // replaces an article or department error, and the later checks only run when a reference
        // exists.
        String errorMessage = null;

        if (PolicyUtil.isRequired(this) && getReference() == null) {
            errorMessage = "cm.policy.ValueRequired";
        }

        if ((!allowArticles() || !allowDepartments()) && getReference() != null) {
            ContentRead content;

            // If loading the reference throws EJBFinderException, the content is loaded again
            // through a VersionedContentId built from the same reference.
            try {
                content = getCMServer().getContent(getReference());
            } catch(EJBFinderException e) {
                content = getCMServer().getContent(new VersionedContentId(getReference(),
                        -7));
            }

            // The department check sits in an else branch, so a target rejected as an article is
            // not also checked as a department.
            if (!allowArticles() && content instanceof Article) {
                errorMessage = "cm.policy.ArticleNotAllowed";
            }

            else if (!allowDepartments() && content instanceof Department) {
                errorMessage = "cm.policy.DepartmentNotAllowed";
            }
        }
        
        Set acceptResourceTypes = acceptResourceTypes();

        if (acceptResourceTypes.size() > 0 && getReference() != null) {
            // With accepted types configured, a target whose policy is not a Resource or has an
            // empty resourceType fails with NoResourceType; otherwise its type must be in the set.
            Policy policy = getCMServer().getPolicy(getReference());

            if (policy instanceof Resource) {
                Map resourceData = ((Resource)policy).getResourceData();
                String resourceType = (String) resourceData.get("resourceType");
                
                if (!StringUtil.isEmpty(resourceType)) { 
                   if (!acceptResourceTypes.contains(resourceType)) {
                       errorMessage = "cm.policy.ResourceTypeNotAllowed";
                   }
               } else {
                   errorMessage = "cm.policy.NoResourceType";
               }
            } else {
                errorMessage = "cm.policy.NoResourceType";
            }
        }
        
        if (errorMessage != null) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage(errorMessage);
        }

        return prepareResult;
    }
}
