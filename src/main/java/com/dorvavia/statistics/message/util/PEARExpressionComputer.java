/*
 * Lets an ExpressionComputer be built from a ConfigRead, by wrapping the ConfigRead as a
 * GenericConfiguration.
 */
package com.dorvavia.statistics.message.util;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.impl.ConfigReadConfiguration;

public class PEARExpressionComputer extends ExpressionComputer {
    public PEARExpressionComputer(ConfigRead config) {
        super(new ConfigReadConfiguration(config));
    }    
}
