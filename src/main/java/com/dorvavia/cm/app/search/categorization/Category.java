package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.app.search.categorization.model.CategoryStringConverter;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.model.ModelTypeClass;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A category of a dimension: a tag or the external id of a tree category. Categories are equal when
 * their ids are; the name is only for display.
 *
 * @see CategoryBuilder
 */
@ModelTypeClass(ModelTypeBasic.class)
@ModelTypeBasic.StringConverterClass(CategoryStringConverter.class)
@PublicApi
public final class Category
{
    private final String id;
    private final String name;

    Category(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Category))
            return false;
        Category other = (Category) obj;
        return (id == null) ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString()
    {
        return id;
    }
}
