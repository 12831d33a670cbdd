package com.dorvavia.metadata.util;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.CategoryType;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.textmining.LegacyCategorizationConverter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the legacy categorization to metadata and back. Each category becomes a top level entity
 * of its dimension (a category without a name, such as a tag, is named by its id), and tree dimensions
 * become enumerable ones.
 */
@PublicApi
public final class CategorizationToMetadata
{
    private CategorizationToMetadata()
    {
    }

    public static Metadata convert(Categorization categorization)
    {
        Metadata metadata = new Metadata();

        for (com.dorvavia.cm.app.search.categorization.Dimension dimension : categorization.getDimensions()) {
            metadata.addDimension(convert(dimension));
        }

        return metadata;
    }

    public static Dimension convert(com.dorvavia.cm.app.search.categorization.Dimension dimension)
    {
        List<Entity> entities = new ArrayList<Entity>();

        for (Category category : dimension.getCategories()) {
            Entity entity = new Entity();
            entity.setId(category.getId());
            entity.setName(category.getName() != null ? category.getName() : category.getId());
            entities.add(entity);
        }

        return new Dimension(dimension.getId(), dimension.getName(), dimension.getType() == CategoryType.TREE, entities);
    }

    /**
     * The way back is the legacy editor's conversion.
     */
    public static Categorization convert(Metadata metadata)
    {
        return new LegacyCategorizationConverter().getLegacyCategorization(metadata);
    }
}
