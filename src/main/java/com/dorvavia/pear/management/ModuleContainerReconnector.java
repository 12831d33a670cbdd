/*
 * Adapts the generic ModuleContainerReconnector to this application. The back-off time comes from
 * config, log messages are prefixed with the application name, and start attaches the reconnector
 * to the ModuleContainer passed at construction.
 */
package com.dorvavia.pear.management;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

@PublicApi
public class ModuleContainerReconnector
    extends com.dorvavia.service.management.standard.ModuleContainerReconnector
    implements ModuleContainerReconnectorMBean
{
    private static final String CLASS = ModuleContainerReconnector.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS);

    public static final String BACK_OFF_TIME_CFG = "backOffTime";
    public static final String ENABLED_CFG = "enabled";

    private String identifier;
    private final ModuleContainer moduleContainer;

    public ModuleContainerReconnector(ConfigRead config, ModuleContainer moduleContainer)
    {
        // backOffTime is in seconds, with a minimum of 1. For example, 0 or a negative value gives
        // 1000 ms, and 5 gives 5000 ms.
        super(Math.max(config.getInt(BACK_OFF_TIME_CFG), 1) * 1000);
        this.moduleContainer = moduleContainer;
    }

    @Override
    public synchronized void start()
    {
        String applicationName = ApplicationFactory.getApplication().getName();

        if (applicationName == null)
        {
            applicationName = "<Unknown>";
        }

        // Built at start, so the warning, info and config overrides prefix messages with it from
        // then on.
        identifier = "Application " + applicationName;

        // Hands the stored container to the inherited start(ModuleContainer).
        start(moduleContainer);
    }

    @Override
    protected void warning(String message)
    {
        LOG.warning(identifier + ": " + message);
    }

    @Override
    protected void info(String message)
    {
        LOG.info(identifier + ": " + message);
    }

    @Override
    protected void config(String message)
    {
        LOG.config(identifier + ": " + message);
    }
}
