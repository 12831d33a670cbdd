/*
 * Turns a metadata dimension into index field values and into Solr query clauses. The field name
 * comes from getFieldName and the values are entity id paths from getEntityPath. The query text
 * comes from a MetadataQueryBuilder, which a subclass can replace by overriding getQueryBuilder.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.util.MetadataUtil;
import com.dorvavia.search.metadata.EntityOperator;
import com.dorvavia.search.metadata.MetadataQueryBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;

public class BuilderDimension {
    protected MetadataQueryBuilder queryBuilder;

    public BuilderDimension() {
        // The constructor calls getQueryBuilder, so an override in a subclass such as
        // BuilderDimensionLucene decides which builder the instance uses.
        queryBuilder = getQueryBuilder();
    }

    protected MetadataQueryBuilder getQueryBuilder() {
        return new MetadataQueryBuilder();
    }

    /**
     * An enumerable dimension gets the prefix "tree" and any other gets "tag". Spaces in the id
     * become underscores, so an enumerable dimension with id "my dim" maps to "tree_my_dim".
     */
    public static String getFieldName(Dimension dimension) {
        String fieldName = dimension.isEnumerable() ? "tree" : "tag";
        fieldName += "_" + convertIdToFieldName(dimension.getId());
        return fieldName;
    }

    private static String convertIdToFieldName(String id) {
        return id.replace(' ', '_');
    }

    public void index(IndexDocument document, Dimension dimension) {
        index(new HashSet<String>(), document, dimension);
    }

    /**
     * For a path a/b/c, the prefix loop writes "a/b/c", "a/b" and "a", then the entity loop writes
     * "a", "b" and "c". The indexed set skips the second "a", which leaves five values.
     */
    public void index(Set<String> indexed, IndexDocument document, Dimension dimension) {
        String fieldName = getFieldName(dimension);
        Iterable<List<Entity>> paths = MetadataUtil.traverseEntityPaths(dimension, MetadataUtil.Filtering.ALL);

        for (List<Entity> path : paths) {
            // Index every prefix of the path, from the full path down to the root entity
            for (int i = 0; i < path.size(); i++) {
                indexPath(indexed, document, fieldName, dimension.getId(), path.subList(0, path.size() - i));
            }

            // Index each entity on its own as well
            for (Entity part : path) {
                indexPath(indexed, document, fieldName, dimension.getId(), Collections.singletonList(part));
            }
        }
    }

    private void indexPath(Set<String> indexed, IndexDocument document, String fieldName, String dimensionId, List<Entity> path) {
        String fullPath = getEntityPath(path);

        // Skip paths already added for this dimension
        if (indexed.contains(dimensionId + ":" + fullPath)) {
            return;
        }

        indexed.add(dimensionId + ":" + fullPath);

        document.addField(fieldName, fullPath);
    }

    /**
     * A non-empty clause gets a leading "+" so that it is required when combined with other
     * clauses. An empty clause is returned unchanged, so no bare "+" appears.
     */
    public String createQuery(Dimension dimension) {
        String query = queryBuilder.buildDimensionQuery(dimension, EntityOperator.OR);

        if (query.length() > 0) {
            return new StringBuilder("+").append(query).toString();
        } else {
            return query;
        }
    }

    /**
     * Builds the same clause as createQuery but adds it as a filter query, and adds nothing when
     * the clause is empty.
     */
    public void addDimension(SolrQuery solrQuery, Dimension dimension) {
        String query = queryBuilder.buildDimensionQuery(dimension, EntityOperator.OR);

        if (query.length() > 0) {
            solrQuery.addFilterQuery(query);
        }
    }

    /**
     * Joins entity ids with "/" and puts no separator at the start or end; an empty list gives "".
     */
    public static String getEntityPath(List<Entity> path) {
        StringBuilder sb = new StringBuilder();

        String separator = "";
        for (Iterator<Entity> iterator = path.iterator(); iterator.hasNext();) {
            Entity entity = iterator.next();
            sb.append(separator);
            sb.append(entity.getId());

            separator = "/";
        }

        return sb.toString();
    }
}
