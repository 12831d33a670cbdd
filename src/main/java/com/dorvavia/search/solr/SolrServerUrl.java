/*
 * Holds the Solr server URL as a mutable string that starts at DEFAULT_URL and goes through a null
 * check whenever it is set.
 */
package com.dorvavia.search.solr;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SolrServerUrl {

    /** The default value of the URL is {@value}. */
    public static final String DEFAULT_URL = "http://localhost:8080/solr";

    /**
     * Starts at DEFAULT_URL, so the no-argument constructor needs no body.
     */
    private String url = DEFAULT_URL;

    public SolrServerUrl() {
    }

    public SolrServerUrl(SolrServerUrl solrServerUrl) throws IllegalArgumentException {
        // Checks the argument before reading its url, so a null copy source is caught here and not
        // later.
        ConfigUtil.checkNotNullParam(solrServerUrl, "solrServerUrl");
        setUrl(solrServerUrl.url);
    }

    public SolrServerUrl(String url) {
        // Goes through setUrl, so string input gets the same null check as later updates.
        setUrl(url);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) throws IllegalArgumentException {
        ConfigUtil.checkNotNullParam(url, "url");
        this.url = url;
    }

    @Override
    public String toString() {
        return "<url='" + url + '\'' + '>';
    }


}
