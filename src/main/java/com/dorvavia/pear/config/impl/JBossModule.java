/*
 * Adds computed JBoss settings on top of the naming URL from EJBContainerModule. These are the
 * Tomcat base port with two ports derived from it, and the HSQLDB database name and JDBC URL built
 * from the schema, port and in-memory flag. Each value is computed inside its getValue, so derived
 * ports follow whatever base port is in effect when they are read.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.ConfigRead;

public class JBossModule extends EJBContainerModule
{
    public static final String TOMCAT_PORT = "jboss.tomcat.basePort";
    public static final String TOMCAT_AJP_PORT = "jboss.tomcat.ajpPort";
    public static final String TOMCAT_HTTPS_PORT = "jboss.tomcat.httpsPort";

    public static final String HSQLDB_PORT = "jboss.hsqldb.port";
    public static final String HSQLDB_SCHEMA = "jboss.hsqldb.schema";
    public static final String HSQLDB_DATABASE = "jboss.hsqldb.database";
    public static final String HSQLDB_URL = "jboss.hsqldb.url";
    public static final String HSQLDB_INMEM = "jboss.hsqldb.inmem";
    public static final String HSQLDB_PREFIX = "jdbc:hsqldb:";

    public static final String CONTAINER_CONFIGURATION = "jboss.containerConfigurationName";
    public static final String USER_CONTAINER_CONFIGURATION = "jboss.userContainerConfigurationName";

    public static final String A_CONTAINER_NAME = "Dorvavia BMP EntityBean";
    public static final String B_CONTAINER_NAME = "Load On Transaction BMP EntityBean";
    public static final String C_CONTAINER_NAME =
        "Instance Per Transaction BMP EntityBean";

    public static final String A_USER_CONTAINER_NAME = "Dorvavia User BMP EntityBean";
    public static final String B_USER_CONTAINER_NAME = "Load On Transaction User BMP EntityBean";

    public JBossModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }

    protected void initialize()
    {
        // Keeps the naming URL registered by EJBContainerModule.
        super.initialize();

        setComputed(TOMCAT_PORT, new ComputedValue()
        {
            public String getValue()
            {
                // An explicit setting in the default config wins, and a port is chosen only when
                // none is set.
                String port = defaultConfig.getString(TOMCAT_PORT, false);

                if (port == null) {
                    // If any config instance is JBossWeb, the base is 8080, otherwise 8088; the
                    // choice is then passed through addPortPrefix for this key.
                    boolean isWeb =
                        configHandler.getConfigInstances().
                        containsValue("JBossWeb");

                    port = (isWeb ? "8080" : "8088");
                    port = addPortPrefix(TOMCAT_PORT, port);
                }

                return port;
            }
        });

        setComputed(TOMCAT_AJP_PORT, new ComputedValue()
        {
            public String getValue()
            {
                // The AJP port is the base minus 71, so a base of 8080 gives 8009; a non-numeric
                // base throws NumberFormatException.
                int basePort = Integer.parseInt(getProperty(TOMCAT_PORT));
                return String.valueOf(basePort - 71);
            }
        });

        setComputed(TOMCAT_HTTPS_PORT, new ComputedValue()
        {
            public String getValue()
            {
                // The HTTPS port is the base plus 363, so a base of 8080 gives 8443.
                int basePort = Integer.parseInt(getProperty(TOMCAT_PORT));
                return String.valueOf(basePort + 363);
            }
        });

        setComputed(HSQLDB_DATABASE, new ComputedValue()
        {
            public String getValue()
            {
                String schema = getProperty(HSQLDB_SCHEMA);
                // Boolean.valueOf is true only for "true" in any case; any other text, or null,
                // means a non-memory database.
                boolean isInMem = Boolean.valueOf(getProperty(HSQLDB_INMEM));

                if (isInMem) {
                    // For example, schema "pear" held in memory gives "mem:pear".
                    schema = "mem:" + schema;
                }

                return schema;
            }
        });

        setComputed(HSQLDB_URL, new ComputedValue()
        {
            public String getValue()
            {
                boolean isInMem = Boolean.valueOf(getProperty(HSQLDB_INMEM));
                String port = getProperty(HSQLDB_PORT);
                String schema = getProperty(HSQLDB_SCHEMA);
                String url = null;

                if (isInMem) {
                    url = HSQLDB_PREFIX + "mem:" + schema;
                } else {
                    url = HSQLDB_PREFIX + "hsql://localhost:" + port + "/" + schema;
                }

                return url;
            }
        });
    }
}
