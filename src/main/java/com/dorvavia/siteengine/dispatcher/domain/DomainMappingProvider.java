/*
 * Supplies the current mappings; DomainTranslator rebuilds its indexes whenever a different array
 * object is returned.
 */
package com.dorvavia.siteengine.dispatcher.domain;

public interface DomainMappingProvider {
    public DomainMapping[] getDomainMapping();
}
