package com.dorvavia.cli.command;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Options;

/**
 * main calls buildOptions, parseCommandLine and execute once each, in that order. getDescription
 * feeds the command list, and getShortUsage is printed after the command name.
 */
public interface DorvaviaCLICommand
{
    /**
     * Builds the command line options for running this command.
     * 
     * @return A set of options for running this command.
     */
    Options buildOptions();

    /**
     * Extract the arguments of this command from the command line.
     * 
     * @throws MissingArgumentException
     *             if parsing encounters an error on the command line input.
     */
    void parseCommandLine(CommandLine commandLine) throws MissingArgumentException;

    /**
     * Execution of the command.
     */
    void execute();

    String getDescription();

    String getShortUsage();
}
