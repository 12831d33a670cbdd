package com.dorvavia.model;

import java.util.List;

public class ModelTypeUnionLegacy extends ModelTypeUnion {
    public ModelTypeUnionLegacy(ModelDomain domain, String name, ModelType... typesToMerge) {
        // Duplicate attributes are allowed and the first declaring type wins. Non-strict, so
        // setting an unknown attribute is ignored.
        super(domain, name, true, typesToMerge);
        setStrictType(false);
    }

    /**
     * Creates a new model for this type and set the models supplied to the new for their corresponding
     * named child based on their index.
     *
     * NOTE that this ignores whether the models offered match the actual types.
     */
    @Override
    public ModelWrite merge(Model... models) {
        ModelBase model = new ModelBase(getModelDomain(), this);

        List<ModelType> modelTypes = getModelTypes();

        // Pairs by index. models needs at least as many entries as there are types, or indexing
        // fails. Extra models are ignored.
        for (int i=0; i<modelTypes.size(); i++) {
            ModelType type = modelTypes.get(i);

            model.setChild(type.getName(), models[i]);
        }

        return model;
    }
}
