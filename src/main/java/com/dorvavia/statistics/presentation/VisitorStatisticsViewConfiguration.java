/*
 * Reads the article and department category names from a properties-based configuration file given
 * at construction.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.server.impl.PropertiesAnalyzerConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class VisitorStatisticsViewConfiguration {
    protected static final String CLASS = VisitorStatisticsViewConfiguration.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    GenericConfiguration config;

    public VisitorStatisticsViewConfiguration(File f) throws IOException
    {
        // The configuration is loaded here, and any IOException from loading propagates to the
        // caller, so no instance exists without its configuration.
        config = new PropertiesAnalyzerConfiguration(f);
    }

    public String getArticleCategory()
    {
        // What this returns when the key is absent is decided by GenericConfiguration.getProperty.
        return config.getProperty("articlecategory");

    }
    public String getDepartmentCategory()
    {
        return config.getProperty("departmentcategory");
    }

}
