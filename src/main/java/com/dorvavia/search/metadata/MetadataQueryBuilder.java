package com.dorvavia.search.metadata;

import com.dorvavia.indexer.builder.BuilderDimension;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.util.MetadataUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * {@link MetadataQueryBuilder} creates queries based on 
 * {@link Dimension}, {@link Metadata} and {@link Entity}.
 */
@PublicApi
public class MetadataQueryBuilder {
    /**
     * Builds a query string by including all the specified metadata connected
     * with the dimension operator. If the reference to an entity is an internal
     * node it's replaced with all its leafs connected with the entity operator.
     * 
     * @param metadata The metadata to include in the query.
     * @param dimensionOperator used to connect the included dimensions.
     * @param entityOperator used to connect the included entities within a dimension.
     * @return a string describing a query
     */
    public String buildMetadataQuery(Metadata metadata, DimensionOperator dimensionOperator, EntityOperator entityOperator)
    {
        // Produces clauses such as "+dimA:x +dimB:(y AND z)". Dimensions with no entities are
        // skipped, and the separator is empty before the first clause, so there is no leading
        // space.
        StringBuilder buf = new StringBuilder();
        
        String sep = "";
        
        for (Dimension dimension : metadata.getDimensions()) {
            if (dimension.getEntities().isEmpty()) {
                continue;
            }
            
            buf.append(sep);
            buf.append(dimensionOperator);
            sep = " ";
            
            String dimensionQuery = buildDimensionQuery(dimension, entityOperator);
            buf.append(dimensionQuery);
        }
        
        return buf.toString();
    }

    /**
     * Builds a string describing a query for the specified dimension.
     * If the reference to an entity is an internal
     * node it's replaced with all its leafs connected with the passed
     * entity operator.
     * 
     * @see #buildMetadataQuery(Metadata, DimensionOperator, EntityOperator)
     * 
     * @param dimension The dimension to include.
     * @param entityOperator The operator connecting multiple included entities within
     * the dimension.
     * @return the query.
     */
    public String buildDimensionQuery(Dimension dimension, EntityOperator entityOperator) {
        // Only leaf paths are included. No leaves gives "". One leaf gives "field:a", and several
        // give "field:(a AND b)" with the entity operator's separator.
        String fieldName = getFieldName(dimension);

        StringBuilder query = new StringBuilder();
    
        Iterable<List<Entity>> paths = MetadataUtil.traverseEntityPaths(dimension, MetadataUtil.Filtering.ONLY_LEAVES);
        
        if (!paths.iterator().hasNext()) {
            return "";
        }
        
        query.append(fieldName).append(":");

        StringBuilder pathStrings = new StringBuilder();
        int count = 0;
        String realSeparator = entityOperator.separator();
        String separator = "";
                
        for (List<Entity> path : paths) {
            count++;
            pathStrings.append(separator);
            separator = realSeparator;
            // Each path is escaped separately, so the separators and parentheses stay query
            // syntax.
            pathStrings.append(escapeString(BuilderDimension.getEntityPath(path)));                
        }
        
        if (count > 1) {
            query.append("(");
        }
            
        query.append(pathStrings);

        if (count > 1) {
            query.append(")");            
        }
        
        return query.toString();
    }

    /**
     * Returns a simple query for a single entity (either internal or leaf).
     * 
     * @param dimension The dimension to wrap the entity.
     * @param entityPath The path of the entity.
     * @return A query for the specified entity.
     */
    public String buildEntityQuery(Dimension dimension, List<Entity> entityPath) 
    {
        // A null or empty path gives an empty query instead of a clause with no value.
        if (entityPath == null || entityPath.size() == 0) {
            return "";
        }
        
        String name = escapeString(BuilderDimension.getEntityPath(entityPath));
        String fieldName = getFieldName(dimension);
        return String.format("%s:%s", fieldName, name);
    }
    
    /**
     * Returns the dimension field name 
     * 
     * @param dimension The dimension to get the field name for.
     * @return The field name for the specified dimension.
     */
    public String getFieldName(Dimension dimension) {
        return BuilderDimension.getFieldName(dimension);
    }
    
    protected String escapeString(String string) {
        return ClientUtils.escapeQueryChars(string);
    }
    
    /**
     * Returns a simple query for a single entity (either internal or leaf).
     * 
     * @param dimension The dimension to wrap the entity.
     * @param entityPath The path of the entity.
     * @return A query for the specified entity.
     */
    public String buildEntityQuery(Dimension dimension, Entity...entityPath) 
    {
        return buildEntityQuery(dimension,  Arrays.asList(entityPath));
    }

    /**
     * Build an autocompletion query for the given topic. The input topic might be
     * a partial topic ('spor') or a full topic ('sport/soccer').
     * 
     * @param dimension
     * @param topic The topic to auto complete.
     * @return A solr auto complete query.
     */
    public String buildAutocompletionQuery(Dimension dimension, Entity topic) {
        // Enumerable dimensions have no autocomplete field, so they are rejected.
        if (dimension.isEnumerable()) {
            throw new IllegalArgumentException("Enumerable dimensions do not support auto completion");
        }
        
        String fieldName = "tag_autocomplete_" + dimension.getId();
        
        StringBuilder query = new StringBuilder(fieldName).append(":(");
        
        String sep = "";
        
        // Walks from the topic down through first children only. Each name is lowercased and split
        // on spaces, and each word becomes a required prefix term. "Sport" with child "Soccer"
        // gives "tag_autocomplete_<id>:(+sport* +soccer*)".
        do {
            String entityName = topic.getName().toLowerCase();
            
            if (entityName.length() == 0) {
                throw new IllegalArgumentException("Entity prefixes must not be empty");
            }
            
            String[] parts = entityName.split(" ");
            
            for (String part : parts) {
                if (part.trim().length() == 0) {
                    continue;
                }
                
                // Words shorter than two characters are rejected rather than skipped, while blank
                // pieces from repeated spaces are skipped.
                if (part.length() < 2) {
                    throw new IllegalArgumentException(
                            "Each search string must be at least two characters");
                }
                
                query.append(sep);
                query.append('+');
                query.append(escapeString(part));
                // The wildcard is added after escaping so it stays a prefix match.
                query.append('*');
                sep = " ";
            }
        } while ((topic = firstChild(topic)) != null);
        
        query.append(')');
        
        return query.toString();
    }

    /**
     * Null at an entity with no children ends the autocompletion loop.
     */
    private Entity firstChild(Entity topic) {
        List<Entity> entities = topic.getEntities();
        return entities.size() > 0 ? entities.get(0) : null;
    }
}
