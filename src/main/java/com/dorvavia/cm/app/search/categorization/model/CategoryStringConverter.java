/*
 * Converts a Category to and from a plain string made of its id alone.
 */
package com.dorvavia.cm.app.search.categorization.model;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelTypeBasic;

public class CategoryStringConverter implements
        ModelTypeBasic.StringConverter<Category> {
    public CategoryStringConverter(ModelDomain modelDomain) {
    }

    @Override
    public Category importFromString(String value) {
        // Only the id survives a round trip: a category exported as "tag1" comes back with id
        // "tag1" and nothing else set.
        return Categorization.category().id(value).build();
    }

    @Override
    public String exportToString(Category value) {
        return value.getId();
    }

    @Override
    public boolean hasStringExportImportSupport() {
        return true;
    }
}
