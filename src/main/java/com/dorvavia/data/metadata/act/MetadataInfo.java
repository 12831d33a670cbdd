/*
 * Public-API bean pairing a Metadata object with a set of taxonomy ids; setters store the
 * references given and getters return them unchanged, null until set.
 */
package com.dorvavia.data.metadata.act;

import com.dorvavia.metadata.Metadata;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Set;

@PublicApi
public class MetadataInfo {
    private Metadata metadata;
    private Set<String> taxonomyIds;

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setTaxonomyIds(Set<String> taxonomyIds) {
        this.taxonomyIds = taxonomyIds;
    }
    
    public Metadata getMetadata() {
        return metadata;
    }

    public Set<String> getTaxonomyIds() {
        return taxonomyIds;
    }
}
