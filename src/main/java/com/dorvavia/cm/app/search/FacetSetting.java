/*
 * Read-only holder pairing a Solr field name with the name shown for its facet and the transformer
 * for its values. The package-private constructor limits creation to this package.
 */
package com.dorvavia.cm.app.search;

public class FacetSetting {
    private String solrFieldName;
    private String displayName;
    private FacetValueTransformer transformer;
    
    FacetSetting(String solrFieldName, String displayName, FacetValueTransformer transformer) {
        this.solrFieldName = solrFieldName;
        this.displayName = displayName;
        this.transformer = transformer;
    }

    public String getSolrFieldName() {
        return solrFieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FacetValueTransformer getValueTransformer() {
        return transformer;
    }
}
