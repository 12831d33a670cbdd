package com.dorvavia.data;

import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;

/**
 * Avoids to produce *surprises* around things that wasn't mapped.
 * Implements the interfaces for mapping and updating models and is used when the mapping algorithm
 * doesn't deliver. Then it throws a failing {@link CustomModelException} to the Controller-method.
 *
 */
public class ModelMapperNotFound implements ModelMapper, ModelUpdater {
    /**
     * Always throws 403. The message names the source type and, when set, the variant, e.g. "No
     * mapping found for Foo in variant web". source must be non-null.
     */
    @Override
    public Model map(Model source, CustomModelContext context) throws CustomModelException {
        String msg = "No mapping found for " + source.getModelType().getName();
        String variant = context.getVariant();

        if (variant != null) {
            msg += " in variant " + variant;
        }

        throw new CustomModelException(403, msg, null);
    }

    /**
     * Same message and status as map. target is never touched.
     */
    @Override
    public void update(Model source, Model target, CustomModelContext context) throws CustomModelException {
        String msg = "No mapping found for " + source.getModelType().getName();
        String variant = context.getVariant();

        if (variant != null) {
            msg += " in variant " + variant;
        }

        throw new CustomModelException(403, msg, null);
    }
}
