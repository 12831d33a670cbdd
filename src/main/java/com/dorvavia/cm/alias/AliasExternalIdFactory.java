package com.dorvavia.cm.alias;

import com.dorvavia.cm.ExternalContentId;

/**
 * For creating external ids for alias registration.
 */
class AliasExternalIdFactory {

    private static final String namingPrefix = "p.contentNaming.";

    /**
     * The alias is appended unchanged, so "home" gives external id "p.contentNaming.home".
     */
    public ExternalContentId createExternalIdForAlias(String alias) {
        return new ExternalContentId(namingPrefix + alias);
    }

}
