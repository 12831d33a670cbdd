/*
 * Merges the dimensions referenced by an annotation's hits into a metadata object, keyed by
 * dimension id, so that entities are added only where they are not already present.
 */
package com.dorvavia.metadata.util;

import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Hit;
import com.dorvavia.metadata.Metadata;

/**
 * Could this just be package private to make it clear this is not public API?
 */
public class InternalMetadataUtil
{
    public void addAnnotationToMetadata(Annotation annotation, Metadata metadata)
    {
        for (Hit hit : annotation.getHits()) {
            Dimension dimension = hit.getDimension();

            Dimension targetDimension =
                metadata.getDimensionById(dimension.getId());

            // An unknown dimension id adds a new Dimension built from the hit's dimension. A known
            // id appends only the direct entities that contains() does not already find, so
            // repeated hits do not duplicate entities. The children of an entity that is already
            // present are not merged.
            if (targetDimension == null) {
                metadata.addDimension(new Dimension(dimension));
            } else {
                for (Entity entity : dimension.getEntities()) {
                    if (!targetDimension.getEntities().contains(entity)) {
                        targetDimension.addEntity(entity);
                    }
                }
            }
        }
    }
}
