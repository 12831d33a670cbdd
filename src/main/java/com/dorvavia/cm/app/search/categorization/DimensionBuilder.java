/*
 * Fluent builder for Dimension. It keeps id, name and type as single values and accumulates
 * attributes and categories across calls. build hands all of them to a new Dimension, and copyOf
 * seeds the builder from an existing one.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A builder for constructing {@link Dimension}s.
 */
@PublicApi
public class DimensionBuilder
{
    private String id;
    private String name;
    private CategoryType type;

    /**
     * A LinkedHashSet, so repeated attributes collapse to one and keep the order in which they
     * were first seen.
     */
    private Collection<String> attributes = new LinkedHashSet<String>();

    /**
     * A list, so repeated categories are all kept in call order.
     */
    private Collection<Category> categories = new ArrayList<Category>();

    public DimensionBuilder id(String id)
    {
        this.id = id;
        return this;
    }

    public DimensionBuilder withName(String name)
    {
        this.name = name;
        return this;
    }

    public DimensionBuilder withAttributes(String ... attributes)
    {
        this.attributes.addAll(Arrays.asList(attributes));
        return this;
    }

    public DimensionBuilder withAttributes(Iterable<String> attributes)
    {
        for(String attribute : attributes) {
            this.attributes.add(attribute);
        }
        return this;
    }

    public DimensionBuilder withCategories(Category ... categories)
    {
        this.categories.addAll(Arrays.asList(categories));
        return this;
    }

    public DimensionBuilder withCategories(Iterable<Category> categories)
    {
        for(Category category : categories) {
            this.categories.add(category);
        }
        return this;
    }

    public Dimension build()
    {
        Dimension dimension = new Dimension();

        dimension.setId(id);
        // Type is null unless withType or copyOf set it, and id and name are likewise null when
        // never set.
        dimension.setType(type);
        dimension.setCategories(categories);
        dimension.setAttributes(attributes);
        dimension.setName(name);

        return dimension;
    }
    
    /**
     * Overwrites id, type and name but appends categories and attributes to any already added. For
     * example, a builder holding category X, copied from a dimension with Y, builds [X, Y].
     */
    public DimensionBuilder copyOf(Dimension originalDimension) {
        this.id = originalDimension.getId();
        this.type = originalDimension.getType();
        this.name = originalDimension.getName();
        this.categories.addAll(originalDimension.getCategories());
        this.attributes.addAll(originalDimension.getAttributes());        
        return this;
    }
    
    public DimensionBuilder withType(CategoryType type) {
        this.type = type;
        return this;
    }
}
