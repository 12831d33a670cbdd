/*
 * Adds the names of the entities of each enumerable dimension to the "categoryLabels" field; a
 * non-enumerable dimension adds nothing.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.util.MetadataUtil;

import java.util.List;

public class BuilderCategoryLabels {
    private static final String FIELD_NAME = "categoryLabels";

    public void index(IndexDocument document, List<Dimension> categorization) {
        for (Dimension dimension : categorization) {
            if (dimension.isEnumerable()) {
                // Entity names are used here, not ids. No set of seen values is kept, so a name
                // found in several places is added each time.
                Iterable<Entity> entities = MetadataUtil.traverseEntities(dimension, MetadataUtil.Filtering.ALL);
                for (Entity entity : entities) {
                    document.addField(FIELD_NAME, entity.getName());
                }
            }
        }
    }
}
