package com.dorvavia.cli.command;

import java.util.Map;

/**
 * Service Provider interface invoked at start up of the dorvavia command line client.
 */
public interface DorvaviaCLICommandProvider
{
    /**
     * Get the DorvaviaCLICommands provided, keyed by command name.
     */
    Map<String, DorvaviaCLICommand> getDorvaviaCLICommands();
}
