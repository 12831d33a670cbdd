/*
 * Maps a Dimension into the model framework, treating each Dimension as immutable. Setting one of
 * its five fields copies the current Dimension into a builder, changes that field and swaps the
 * rebuilt Dimension into the model's replaceable store. That only works on models this type
 * creates through newInstance or newModelWrite, because those use ModelWithReplacableModelStore.
 * Other names, and models without a replaceable store, fall through to the superclass.
 */
package com.dorvavia.cm.app.search.categorization.model;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.CategoryType;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelStoreInBean;
import com.dorvavia.model.ModelTypeBean;
import com.dorvavia.model.ModelTypeFieldData;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DimensionModelType extends ModelTypeBean {
    private static final String ID_FIELD = "id";

    private static final String NAME_FIELD = "name";

    private static final String TYPE_FIELD = "type";

    private static final String ATTRIBUTES_FIELD = "attributes";

    private static final String CATEGORIES_FIELD = "categories";

    /**
     * ORs the same extra modifier bit into each of the id, name, type, categories and attributes
     * fields, keeping their existing bits; each field must exist on the bean class.
     */
    public DimensionModelType(ModelDomain modelDomain, Class<Dimension> dimensionClass) {
        super(modelDomain, dimensionClass);

        {
            ModelTypeFieldData id = _fieldsByName.get(ID_FIELD);
            id.setModifiers(id.getModifiers() | 2L);
        }

        {
            ModelTypeFieldData name = _fieldsByName.get(NAME_FIELD);
            name.setModifiers(name.getModifiers()
                    | 2L);
        }

        {
            ModelTypeFieldData type = _fieldsByName.get(TYPE_FIELD);
            type.setModifiers(type.getModifiers()
                    | 2L);
        }

        {
            ModelTypeFieldData categories = _fieldsByName.get(CATEGORIES_FIELD);
            categories.setModifiers(categories.getModifiers()
                    | 2L);
        }

        {
            ModelTypeFieldData attributes = _fieldsByName.get(ATTRIBUTES_FIELD);
            attributes.setModifiers(attributes.getModifiers()
                    | 2L);
        }
    }

    @Override
    public void setAttribute(Model model, String path, String name, Object value)
            throws RuntimeException {
        // Only direct, top-level fields can be set; any non-null path is rejected.
        if (path != null) {
            throw new IllegalArgumentException(
                    "Dimensions don't support setting attributes using paths!");
        }

        boolean canReplaceModelStore = model instanceof ModelWithReplacableModelStore;

        // Each branch below copies the current Dimension, changes a single field and swaps the
        // store, so the other fields keep their values.
        if (canReplaceModelStore && CATEGORIES_FIELD.equals(name)) {
            DimensionBuilder newDimension = copyDimension(model);

            // The value may be a plain collection or a model wrapping one; asIterable handles
            // both.
            Iterable<Category> values = asIterable(value);

            Dimension modifiedDimension = newDimension.withCategories(values)
                    .build();

            replaceDimension(model, modifiedDimension);
        } else if (canReplaceModelStore && ATTRIBUTES_FIELD.equals(name)) {
            DimensionBuilder newDimension = copyDimension(model);

            Iterable<String> values = asIterable(value);

            Dimension modifiedDimension = newDimension.withAttributes(values)
                    .build();

            replaceDimension(model, modifiedDimension);
        } else if (canReplaceModelStore && ID_FIELD.equals(name)) {
            DimensionBuilder newDimension = copyDimension(model);

            // The value is cast to String, so a value of another type fails with a
            // ClassCastException.
            Dimension modifiedDimension = newDimension.id((String) value).build();

            replaceDimension(model, modifiedDimension);
        } else if (canReplaceModelStore && NAME_FIELD.equals(name)) {
            DimensionBuilder newDimension = copyDimension(model);

            Dimension modifiedDimension = newDimension.withName(
                    (String) value).build();

            replaceDimension(model, modifiedDimension);
        } else if (canReplaceModelStore && TYPE_FIELD.equals(name)) {
            // Accepts a CategoryType or the name of one of its constants. An unknown name makes
            // valueOf throw, and null clears the type.
            CategoryType type = null;

            if (value != null) {
                if (value instanceof CategoryType) {
                    type = ((CategoryType) value);
                } else {
                    type = CategoryType.valueOf(((String) value));
                }
            }

            DimensionBuilder newDimension = copyDimension(model);

            Dimension modifiedDimension = newDimension.withType(type).build();

            replaceDimension(model, modifiedDimension);
        } else {
            super.setAttribute(model, path, name, value);
        }
    }

    /**
     * A list passed as a model is read through its "_data" attribute. The cast is unchecked, so
     * wrong element types only surface when the elements are used.
     */
    @SuppressWarnings("unchecked")
    private <T> Iterable<T> asIterable(Object value) {
        if (value instanceof Model) {
            return (Iterable<T>) ((Model) value).getAttribute("_data");
        } else {
            return (Iterable<T>) value;
        }
    }

    /**
     * Swapping the store is what makes the rebuilt Dimension visible through the model.
     */
    private void replaceDimension(Model model, Dimension modifiedDimension) {
        ((ModelWithReplacableModelStore) model)
                .setModelStore(new ModelStoreInBean(modifiedDimension));
    }

    /**
     * Starts from a fresh builder when the model holds no Dimension yet, so the first set on an
     * empty model still works.
     */
    private DimensionBuilder copyDimension(Model model) {
        Dimension oldDimension = (Dimension) ModelPathUtil.getBean(model);

        DimensionBuilder newDimension;

        if (oldDimension == null) {
            newDimension = new DimensionBuilder();
        } else {
            newDimension = Categorization.dimension().copyOf(oldDimension);
        }

        return newDimension;
    }

    @Override
    public Dimension newInstance() throws InstantiationException,
            IllegalAccessException {
        // Returns an empty Dimension built by the builder rather than by reflection.
        return Categorization.dimension().build();
    }

    @Override
    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory) {
        // The replaceable store is what lets setAttribute apply its field-by-field rebuilds.
        return new ModelWithReplacableModelStore(_domain, this,
                modelStoreFactory);
    }

    @Override
    public ModelWrite newModelWrite(Object instance) {
        return new ModelWithReplacableModelStore(_domain, this, new ModelStoreInBean(instance));
    }
}
