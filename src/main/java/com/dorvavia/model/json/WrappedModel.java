package com.dorvavia.model.json;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelType;

/**
 * Exactly one of model and value carries the payload: value for basic dynamic types, model for all
 * others. The constructors enforce this through dynamicType.isBasic().
 */
public final class WrappedModel
{
    /* The type as known when wrapping the Model. E.g. the attribute type. */
    public final ModelType staticType;

    /* The type that was used to wrap the Model.
     * If staticType != dynamicType we know there is some polymorphism going on.
     */
    public final ModelType dynamicType;

    public final Model model;
    public final Object value;

    public WrappedModel(ModelType staticType, ModelType dynamicType, Model model)
    {
        this.staticType = staticType;
        this.dynamicType = dynamicType;
        this.model = model;
        value = null;

        // Basic types carry a plain value instead of a Model, so this constructor rejects them.
        if (dynamicType.isBasic()) {
            throw new IllegalArgumentException("Basic model types must be wrapped without a model");
        }
    }

    public WrappedModel(ModelType staticType, ModelType dynamicType, Object value)
    {
        this.staticType = staticType;
        this.dynamicType = dynamicType;
        this.model = null;
        this.value = value;

        if (!dynamicType.isBasic()) {
            throw new IllegalArgumentException("Only basic model types may be wrapped without a model");
        }
    }
}
