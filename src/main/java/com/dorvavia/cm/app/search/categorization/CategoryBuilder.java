package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A builder for constructing {@link Category}s. It can be reused: each build takes the id and name
 * set so far.
 */
@PublicApi
public class CategoryBuilder
{
    private String id;
    private String name;

    public CategoryBuilder id(String id)
    {
        this.id = id;
        return this;
    }

    public CategoryBuilder withName(String name)
    {
        this.name = name;
        return this;
    }

    public Category build()
    {
        return new Category(id, name);
    }
}
