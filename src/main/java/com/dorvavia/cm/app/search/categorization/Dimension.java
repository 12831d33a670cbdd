/*
 * Holds one dimension's id, name, category type, categories and attribute strings. Code in the
 * same package fills it through package-private setters, and other callers read it through getters
 * that hand out read-only set views. Equality and hashing cover all five fields, including set
 * contents.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.app.search.categorization.model.DimensionModelType;
import com.dorvavia.model.ModelTypeClass;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A dimension of a {@link Categorization}: its categories and attributes. Built by
 * {@link DimensionBuilder} and not changed afterwards, since the setters are package-private.
 */
@ModelTypeClass(DimensionModelType.class)
@PublicApi
public final class Dimension
{
    private String id;
    private String name;
    private CategoryType type;

    /**
     * Sets in insertion order, so a category or attribute added twice is kept once.
     */
    private Set<Category> categories = new LinkedHashSet<Category>();
    private Set<String> attributes = new LinkedHashSet<String>();

    Dimension()
    {
    }

    public String getId()
    {
        return id;
    }

    void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    void setName(String name)
    {
        this.name = name;
    }

    public CategoryType getType()
    {
        return type;
    }

    void setType(CategoryType type)
    {
        this.type = type;
    }

    public Set<Category> getCategories()
    {
        // The view wraps the current set object. setCategories swaps in a new set, so a view
        // obtained earlier keeps showing the old contents.
        return Collections.unmodifiableSet(categories);
    }

    void setCategories(Collection<Category> categories)
    {
        // Copies into a fresh set, so later changes to the caller's collection do not leak in.
        // Categories equal by id collapse to the first, e.g. [a, b, a] becomes [a, b]. A null
        // collection throws NullPointerException.
        this.categories = new LinkedHashSet<Category>(categories);
    }

    public Set<String> getAttributes()
    {
        return Collections.unmodifiableSet(attributes);
    }

    void setAttributes(Collection<String> attributes)
    {
        this.attributes = new LinkedHashSet<String>(attributes);
    }

    @Override
    public int hashCode()
    {
        // Arrays.hashCode tolerates null fields. The sets hash by content regardless of order, so
        // equal dimensions hash alike.
        return Arrays.hashCode(new Object[] { id, name, type, categories, attributes });
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // Comparing getClass agrees with instanceof here because the class is final.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Dimension other = (Dimension) obj;
        // Set equality ignores order, so categories [a, b] and [b, a] still compare equal.
        return Arrays.equals(new Object[] { id, name, type, categories, attributes },
                new Object[] { other.id, other.name, other.type, other.categories, other.attributes });
    }

    @Override
    public String toString()
    {
        return "Dimension [id=" + id + ", name=" + name + ", type=" + type + ", categories=" + categories
                + ", attributes=" + attributes + "]";
    }
}
