/*
 * A mutable holder for one integer, postCutOff, which defaults to 1024.
 */
package com.dorvavia.search.solr;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SolrSearchClientSettings {

    /** The default value of postCutOff is {@value} */
    public static final int DEFAULT_POST_CUTOFF = 1024;

    /**
     * No range is enforced, so zero or negative values are stored as given.
     */
    private int postCutOff;

    public SolrSearchClientSettings() {
        this(DEFAULT_POST_CUTOFF);
    }

    public SolrSearchClientSettings(int postCutOff) {
        this.postCutOff = postCutOff;
    }

    /**
     * Reads the field of the argument directly, so a null argument throws NullPointerException.
     */
    public SolrSearchClientSettings(SolrSearchClientSettings solrSearchClientSettings) {
        this(solrSearchClientSettings.postCutOff);
    }

    public int getPostCutOff() {
        return postCutOff;
    }

    public void setPostCutOff(int postCutOff) {
        this.postCutOff = postCutOff;
    }

    @Override
    public String toString() {
        return "<postCutOff=" + postCutOff + ">";
    }


}
