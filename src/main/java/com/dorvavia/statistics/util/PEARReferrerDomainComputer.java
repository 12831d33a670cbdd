/*
 * Builds a ReferrerDomainComputer from a ConfigRead by wrapping it in a ConfigReadConfiguration.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.impl.ConfigReadConfiguration;

public class PEARReferrerDomainComputer 
extends ReferrerDomainComputer {
    public PEARReferrerDomainComputer(ConfigRead config) {
        super(new ConfigReadConfiguration(config));
    }    
}
