/*
 * Applies BuilderDimension to every dimension of a categorization, both to index a document and to
 * build one combined query.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.metadata.Dimension;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuilderCategorization {
    private final BuilderDimension builderDimension;

    public BuilderCategorization(BuilderDimension builderDimension) {
        this.builderDimension = builderDimension;
    }

    public void index(IndexDocument document, List<Dimension> categorization) throws CMException {
        // One set is shared by all dimensions, so a dimension-and-path key that was already
        // written is not added again, for example when the same dimension appears twice in the
        // list.
        Set<String> indexed = new HashSet<String>();

        for (Dimension dimension : categorization) {
            builderDimension.index(indexed, document, dimension);
        }
    }

    public String createQuery(List<Dimension> categorization) {
        StringBuilder stringBuilder = new StringBuilder();

        // Each dimension clause is followed by a space, so two dimensions give "+q1 +q2 " with a
        // trailing space, and an empty list gives "".
        for (Dimension dimension : categorization) {
            String query = builderDimension.createQuery(dimension);
            stringBuilder.append(query);
            stringBuilder.append(" ");
        }

        return stringBuilder.toString();
    }
}
