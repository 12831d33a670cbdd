/*
 * Lets a URLEncodingComputer be built from a ConfigRead, by wrapping it in ConfigReadConfiguration
 * and passing it to the superclass constructor.
 */
package com.dorvavia.statistics.message.util;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.impl.ConfigReadConfiguration;

/**
 * A computer configured using a ConfigRead
 */
public class PEARURLEncodingComputer extends URLEncodingComputer {
    public PEARURLEncodingComputer(ConfigRead config) {
        super(new ConfigReadConfiguration(config));
    }
}
