/*
 * Base for category dimension department policies. It resolves which input template edits the
 * dimension and reads or writes the change-propagation flag kept in a child policy. The default
 * template and the DimensionBuilder are left to subclasses. DimensionUtil.createBuilder calls
 * getDimensionBuilder when it looks up a dimension by name.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.BooleanValuePolicy;
import com.dorvavia.cm.app.policy.ContentSingleSelectPolicy;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.cm.policy.InputTemplatePolicy;

/**
 * Superclass for custom dimension department policy to extend.
 */
public abstract class AbstractCategoryDimensionPolicy extends DepartmentPolicy implements
        CategoryDimension {

    /**
     * Name of the boolean child policy behind both shouldPropagateChanges and
     * setShouldPropagateChanges.
     */
    public static final String CHANGE_PROPAGATION_COMPONENT_NAME = "changePropagation";

    /**
     * Returns the InputTemplate that is configured to be used to edit this category
     * dimension.
     *
     * @throws CMException
     */
    public InputTemplate getCategoryDimensionInputPolicyInputTemplate() throws CMException {
        ContentSingleSelectPolicy contentSingleSelectPolicy = (ContentSingleSelectPolicy) getChildPolicy("inputWidgetSelect");
        // The "inputWidgetSelect" child holds an optional reference. When nothing is selected, the
        // subclass default template applies.
        ContentId selectedInputTemplate = contentSingleSelectPolicy.getReference();

        if (selectedInputTemplate == null) {
            return getDefaultInputPolicyInputTemplate();
        } else {
            // Loads the latest committed version of the referenced template rather than the
            // reference's own version.
            InputTemplate policy = (InputTemplatePolicy) getCMServer().getPolicy(selectedInputTemplate.getLatestCommittedVersionId());

            return policy;
        }
    }

    public boolean shouldPropagateChanges() {
        try {
            BooleanValuePolicy propagationPolicy = (BooleanValuePolicy) getChildPolicy(CHANGE_PROPAGATION_COMPONENT_NAME);

            // A dimension without the child policy never propagates changes.
            if (propagationPolicy == null) {
                return false;
            }

            return propagationPolicy.getBooleanValue();
        } catch (CMException cme) {
            // Wrapped as unchecked, so the method declares no checked exception.
            throw new CMRuntimeException(cme);
        }
    }

    public void setShouldPropagateChanges(boolean shouldPropagate) {
        try {
            BooleanValuePolicy propagationPolicy = (BooleanValuePolicy) getChildPolicy(CHANGE_PROPAGATION_COMPONENT_NAME);

            if (propagationPolicy != null) {
                propagationPolicy.setBooleanValue(shouldPropagate);
            } else {
                // Without the child, the call only logs a warning and changes nothing.
                logger.warning(String.format(
                        "No child policy with name '%s' found, operation will have no effect!",
                        CHANGE_PROPAGATION_COMPONENT_NAME));
            }
        } catch (CMException cme) {
            throw new CMRuntimeException(cme);
        }
    }

    /**
     * @return The default input template for this category dimension, e.g. if no value is set on
     *         "inputWidgetSelect" component.
     */
    public abstract InputTemplate getDefaultInputPolicyInputTemplate() throws CMException;

    /**
     * @return a DimensionBuilder initialized from the configuration policy
     */
    public abstract DimensionBuilder getDimensionBuilder() throws CMException;
}
