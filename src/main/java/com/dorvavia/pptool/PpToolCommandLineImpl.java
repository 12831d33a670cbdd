/*
 * Immutable holder for the parsed values: the constructor stores the command, connection
 * properties URL string, credentials, remaining arguments and verbose flag, and the getters return
 * them unchanged. The argument list is stored by reference, so later changes to the list passed in
 * show through getArgList.
 */
package com.dorvavia.pptool;

import java.util.List;

public class PpToolCommandLineImpl implements PpToolCommandLine
{
    private final String command;
    private final String connectionProperties;
    private final String username;
    private final String password;
    /**
     * The arguments after the command word; the parser passes this list with the command already
     * removed.
     */
    private final List<String> argList;
    private final boolean verboseEnabled;


    public PpToolCommandLineImpl(String command, String connectionProperties, String username,
                                 String password, List<String> argList, boolean verboseEnabled)
    {
        this.command = command;
        this.connectionProperties = connectionProperties;
        this.username = username;
        this.password = password;
        this.argList = argList;
        this.verboseEnabled = verboseEnabled;
    }

    public String getUsername()
    {
        return username;
    }

    public String getConnectionProperties()
    {
        return connectionProperties;
    }

    public String getPassword()
    {
        return password;
    }

    public List<String> getArgList()
    {
        return argList;
    }

    public String getCommand()
    {
        return command;
    }

	public boolean isVerboseEnabled() {
		return verboseEnabled;
	}

}
