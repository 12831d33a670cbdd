/*
 * Holds one mutable Solr index name. Both non-default constructors go through setName, so only the
 * default constructor skips the null check.
 */
package com.dorvavia.search.solr;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Name of the solr index used by a {@link SolrClient}.
 */
@PublicApi
public class SolrIndexName
{
	public final static String DEFAULT_NAME = "";

	private String name = DEFAULT_NAME;

	public SolrIndexName()
	{
	}

	public SolrIndexName(SolrIndexName solrIndexName)
			throws IllegalArgumentException
	{
		// Takes the other instance's name string, so afterwards the two objects can be changed
		// independently.
		this(solrIndexName.name);
	}

	public SolrIndexName(String name)
	{
        setName(name);
	}

	public String getName()
	{
		return name;
	}

    public void setName(String name)
            throws IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(name, "name");

        this.name = name;
    }

	public String toString()
	{
	    return "<name='" + name + "'" + ">"; 
	}
}
