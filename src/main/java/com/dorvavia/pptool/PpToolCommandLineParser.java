/*
 * Defines pptool's options with Commons CLI and turns an argument array into a PpToolCommandLine.
 * The constructor builds the option set once, and both parseCommandLine and printHelp use it.
 * parseCommandLine uses a POSIX parser, fills in the default connection URL, treats the first
 * leftover token as the command and keeps the rest as its arguments. Username and password are
 * required, so leaving either out makes the parse throw before any command check.
 */
package com.dorvavia.pptool;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class PpToolCommandLineParser
{
    private static final String TOOL_INTRO = "Dorvavia CMS command line tool. Provides command line access to Dorvavia CM operations. Available commands are: \n";

    /**
     * Help text listing the two commands the dispatcher accepts; it must be kept in step with
     * CommandDispatcher.
     */
    private static final String TOOL_COMMANDS = "  delete <contentid>...  Deletes one or more contents (removes all versions)\n\n" +

    "run-java <className> <arg>... Runs the specified java tool\n\n";

    private static final String TOOL_HELP = TOOL_INTRO + TOOL_COMMANDS;

    private static final String TOOL_USAGE = "pptool <command> [options]";

    public static final String CONNECTION_PROPERTIES_OPTION = "connectionProperties";

    public static final String USERNAME_LONG_OPTION = "username";

    public static final String USERNAME_OPTION = "u";

    public static final String PASSWORD_LONG_OPTION = "password";

    public static final String PASSWORD_OPTION = "p";
    private static final String VERBOSE_OPTION = "v";
    private static final String VERBOSE_LONG_OPTION = "verbose";

    /**
     * Built once in the constructor and shared by parsing and help output.
     */
    private Options options;

    public PpToolCommandLineParser()
    {
        createOptions();
    }

    /**
     * OptionBuilder keeps its settings in static state that create() consumes and resets. Each
     * option's calls must therefore end in create() before the next option starts, and they must
     * not interleave with other threads using OptionBuilder.
     */
    void createOptions()
    {
        OptionBuilder.withArgName(USERNAME_LONG_OPTION);
        OptionBuilder.withLongOpt(USERNAME_LONG_OPTION);
        OptionBuilder.withDescription("User name");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        Option userName = OptionBuilder.create(USERNAME_OPTION);

        OptionBuilder.withArgName(PASSWORD_LONG_OPTION);
        OptionBuilder.withLongOpt(PASSWORD_LONG_OPTION);
        OptionBuilder.withDescription("Password");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        Option password = OptionBuilder.create(PASSWORD_OPTION);


        OptionBuilder.withLongOpt(CONNECTION_PROPERTIES_OPTION);
        OptionBuilder.withDescription(
                "URL to connection properties file (default "
                + "http://localhost:8040/connection.properties)");
        OptionBuilder.hasArg();
        // Created without a short name, so this option is reachable only as
        // --connectionProperties.
        Option connectionPropertiesOption = OptionBuilder.create();

        OptionBuilder.withLongOpt(VERBOSE_LONG_OPTION);
        OptionBuilder.withDescription("Write operation results to standard out");
        // No hasArg call, so verbose is a plain flag.
        Option verboseOption = OptionBuilder.create(VERBOSE_OPTION);
        
        options = new Options().addOption(userName).addOption(password).addOption(
                connectionPropertiesOption).addOption(verboseOption);
    }

    public PpToolCommandLine parseCommandLine(String[] args) throws ParseException
    {
        CommandLineParser parser = new PosixParser();

        CommandLine cmdLine;
        cmdLine = parser.parse(options, args);

        // Used when --connectionProperties is absent.
        String connectionProperties = cmdLine.getOptionValue(CONNECTION_PROPERTIES_OPTION,
                "http://localhost:8040/connection.properties");
        String username = cmdLine.getOptionValue(USERNAME_OPTION);
        String password = cmdLine.getOptionValue(PASSWORD_OPTION);

        // Leftover non-option tokens in order. For example, "-u a -p b delete x y" gives [delete,
        // x, y], which becomes command "delete" with arguments [x, y].
        List argList = cmdLine.getArgList();
        boolean isVerboseEnabled = cmdLine.hasOption(VERBOSE_OPTION);

        if(argList.size() > 0)
        {
            // remove(0) changes the list returned by CommandLine, and that same list is then
            // stored in the result.
            String command = (String)argList.remove(0);
            return new PpToolCommandLineImpl(command, connectionProperties, username, password, argList, isVerboseEnabled);
        }
        else
        {
            // No leftover tokens means no command, which raises this unchecked exception rather
            // than a ParseException.
            throw new MissingCommandException("Missing command.");
        }
    }
    
    public void printHelp(PrintStream err)
    {
        // The writer is flushed but not closed, so err stays usable after the help is printed.
        PrintWriter printWriter = new PrintWriter(err);
        HelpFormatter help = new HelpFormatter();
        // Wraps the text at 76 columns with 2-column left and description padding and prints no
        // footer.
        help.printHelp(printWriter, 76, TOOL_USAGE, TOOL_HELP, options, 2, 2, null);
        printWriter.flush();
    }

}
