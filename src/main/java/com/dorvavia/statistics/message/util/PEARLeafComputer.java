/*
 * Lets a LeafComputer be built from a ConfigRead, by wrapping it in ConfigReadConfiguration for
 * the superclass constructor.
 */
package com.dorvavia.statistics.message.util;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.impl.ConfigReadConfiguration;

/**
 * A computer configured using a ConfigRead    
 */
public class PEARLeafComputer extends LeafComputer {
    public PEARLeafComputer(ConfigRead config) {
        super(new ConfigReadConfiguration(config));
    }
}
