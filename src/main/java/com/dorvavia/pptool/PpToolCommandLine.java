/*
 * Read-only view of one parsed pptool invocation, produced by PpToolCommandLineParser and read by
 * the client factory and the dispatcher.
 */
package com.dorvavia.pptool;

import java.util.List;

public interface PpToolCommandLine
{
    String getUsername();

    String getPassword();

    List<String> getArgList();

    String getConnectionProperties();

    String getCommand();

	boolean isVerboseEnabled();

}
