/*
 * Sets up a VisitorAndVisitAnalyzer from a ConfigRead: the constructor adapts it to a
 * ConfigReadConfiguration and passes that to configure.
 */
package com.dorvavia.statistics.analyzer;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.impl.ConfigReadConfiguration;
import com.dorvavia.statistics.visitor.VisitorAndVisitAnalyzer;

public class PEARVisitorAndVisitAnalyzer extends VisitorAndVisitAnalyzer {
    public PEARVisitorAndVisitAnalyzer(ConfigRead config) {
        configure(new ConfigReadConfiguration(config));
    }

}
