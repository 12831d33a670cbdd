package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;

/**
 * An interface making it possible to access model type information on sub components.
 *
 * The ExternalId should describe the group that the CategoryDimension is
 * associated with, the CategoryDimension should have this ExternalId.
 *
 * This interface is primarily used to initialize policy copies and might best be
 * described as a more general description of the CategoryDimension usable without the
 * policy instance, this because the CategoryDimensions are themselves policies, not model
 * type descriptions, however since sub-policies cannot contain their own model type
 * description (since then inheritance of model type definition wouldn't work) a
 * reasonable way of solving this is to let the parent content define the model type
 * description for the sub components.
 */
public interface CategoryDimensionModelTypeDescription {

    /**
     * The dimension and its sub-components share this id, which AbstractDimensionAccessor also
     * uses as the Dimension id.
     */
    public ExternalContentId getExternalId() throws CMException;

}
