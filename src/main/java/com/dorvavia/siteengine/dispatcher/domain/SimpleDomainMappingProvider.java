/*
 * Hands out whatever array was last set. Setting a new array makes DomainTranslator rebuild its
 * indexes.
 */
package com.dorvavia.siteengine.dispatcher.domain;

public class SimpleDomainMappingProvider implements DomainMappingProvider {
    private DomainMapping[] domainMapping;

    public DomainMapping[] getDomainMapping() {
        return domainMapping;
    }

    public void setDomainMapping(DomainMapping[] domainMapping) {
        this.domainMapping = domainMapping;
    }

}
