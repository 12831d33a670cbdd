/*
 * Sets up an EchoAnalyzer from a ConfigRead, which is adapted to a ConfigReadConfiguration and
 * passed to configure during construction.
 */
package com.dorvavia.statistics.analyzer;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.impl.ConfigReadConfiguration;

public class PEAREchoAnalyzer extends EchoAnalyzer {
    
    public PEAREchoAnalyzer(ConfigRead config) {
        configure(new ConfigReadConfiguration(config));

    }

}
