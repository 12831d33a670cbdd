package com.dorvavia.siteengine.membership.impl;

/**
 * Policy class for siteengine.ServiceDefinition.
 *
 */
public class ServiceDefinitionPolicy extends
        com.dorvavia.siteengine.membership.ServiceDefinitionPolicy {
}
