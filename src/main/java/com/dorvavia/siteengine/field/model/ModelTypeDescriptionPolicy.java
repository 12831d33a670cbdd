/*
 * Content policy marked as a ModelTypeDescription, with no members of its own.
 */
package com.dorvavia.siteengine.field.model;

import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.model.ModelTypeDescription;

public class ModelTypeDescriptionPolicy extends ContentPolicy
    implements ModelTypeDescription {
}
