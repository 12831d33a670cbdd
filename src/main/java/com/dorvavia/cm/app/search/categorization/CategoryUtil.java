/*
 * Static helpers that read categorization settings from policy parameters and load search widgets
 * by class name. Every failure is logged as a warning and reported as null rather than thrown.
 * ContentCategorizationPolicy relies on the department lookup for its default provider and on the
 * dimension-id lookup for its filter.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.searchwidget.OSearchWidget;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class CategoryUtil
{
    /**
     * External id of the department used when a policy has no "categorizationDepartment"
     * parameter.
     */
    public static final String P_STANDARD_CATEGORIZATION = "p.StandardCategorization";

    protected static final String CLASS = CategoryUtil.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public static CategorizationDepartmentPolicy getCategorizationDepartmentPolicyFromParameters(Policy policy)
    {
        // Returns null when the parameter is absent, which selects the standard department below.
        ContentId categoryDimensionDepartment = PolicyUtil.getIdParameter("categorizationDepartment", policy);

        if(categoryDimensionDepartment == null) {
            categoryDimensionDepartment = new ExternalContentId(P_STANDARD_CATEGORIZATION);
            try {
                // Any failure, including a ClassCastException when the content is not a
                // CategorizationDepartmentPolicy, is logged and yields null.
                return (CategorizationDepartmentPolicy)policy.getCMServer().getPolicy(categoryDimensionDepartment);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "getCategorizationDepartmentFromParameters",
                        "No standard categorization (ExternalID: " + P_STANDARD_CATEGORIZATION + ") defined.");
                return null;
            }
        } else {
            try {
                // Same handling as the default branch, but the log names the configured id.
                return (CategorizationDepartmentPolicy)policy.getCMServer().getPolicy(categoryDimensionDepartment);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "getCategorizationDepartmentFromPolicyFromParameters",
                    "Unable to get category dimension department:" + categoryDimensionDepartment);
                return null;
            }
        }
    }

    /**
     * Load search widget class from string name.
     * @param searchWidgetClassName name of Java class for widget
     * @return OSearchWidget
     */
    public static OSearchWidget getSearchWidget(String searchWidgetClassName) {
        OSearchWidget searchWidget = null;

        try {
            // The class needs an accessible no-argument constructor for newInstance. Missing
            // classes, failed linking, access or instantiation problems, and classes that are not
            // OSearchWidget all end in a warning and a null result.
            Class searchWidgetClass = Class.forName(searchWidgetClassName);

            searchWidget = (OSearchWidget) searchWidgetClass.newInstance();

        } catch (LinkageError e) {
            logger.logp(Level.WARNING, CLASS, "loadSearchWidget", "Unable to load widget.", e);
        } catch (ClassNotFoundException e) {
            logger.logp(Level.WARNING, CLASS, "loadSearchWidget", "Unable to load widget.", e);
        } catch (IllegalAccessException e) {
            logger.logp(Level.WARNING, CLASS, "loadSearchWidget", "Unable to load widget.", e);
        } catch (InstantiationException e) {
            logger.logp(Level.WARNING, CLASS, "loadSearchWidget", "Unable to load widget.", e);
        } catch (SecurityException e) {
            logger.logp(Level.WARNING, CLASS, "loadSearchWidget", "Unable to load widget.", e);
        } catch (ClassCastException e) {
            logger.logp(Level.WARNING, CLASS, "loadSearchWidget", "Unable to load widget.", e);
        }

        return searchWidget;
    }

    public static List<ContentId> getDimensionIdsFromParameter(Policy policy)
    {
        ContentListRead idParameterList = PolicyUtil.getIdParameterList("categorizationDimensions", policy);

        // An absent or empty list both return null rather than an empty list.
        // ContentCategorizationPolicy treats null as "no filter", so an empty parameter allows
        // every dimension.
        if (idParameterList != null && idParameterList.size() > 0) {
            List<ContentId> ids = new ArrayList<ContentId>();
            ListIterator it = idParameterList.getListIterator();
            while (it.hasNext()) {
                // Each entry must be a ContentReference. Only the referred content id is kept, in
                // list order.
                ContentReference reference = (ContentReference) it.next();
                ids.add(reference.getReferredContentId());
            }
            return ids;
        }
        return null;
    }
}
