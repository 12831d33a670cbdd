/*
 * Computes the javaBinDir property at module initialization as the bin directory under a Java
 * home. That home comes from the config handler, or from the running JVM when the handler gives
 * none.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

import java.io.File;

/**
 * Module for Common. This covers the properties installRoot and javaBinDir.
 */
public class CommonModule extends AbstractModule
{
    public static final String INSTALL_ROOT = "installRoot";

    public static final String JAVA_BIN_DIR = "javaBinDir";

    public CommonModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }

    @Override
    protected void initialize()
    {
        File javaHome = configHandler.getJavahomedir();

        // The handler may not know a Java home, so the JVM's own java.home is used instead; for
        // example, /opt/jdk gives /opt/jdk/bin.
        if (javaHome == null) {
            javaHome = new File(System.getProperty("java.home"));
        }

        File javaBinDir = new File(javaHome, "bin");

        setComputed(JAVA_BIN_DIR, new ComputedValue(javaBinDir.getPath()));
    }

}
