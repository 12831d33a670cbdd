/*
 * Command-line entry point. main prints a deprecation banner to standard error and then calls
 * runWithInput. runWithInput parses the arguments, builds the CM client, login agent and
 * operations, and hands the parsed command to CommandDispatcher. Usage errors print the message
 * and help and then become PpToolSystemExitException. main catches that exception, prints its
 * message if it has one, and exits with status 1. Output goes through the streams passed to
 * runWithInput rather than fixed System streams.
 */
package com.dorvavia.pptool;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pptool.operations.Delete;
import com.dorvavia.pptool.operations.RunJava;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.ParseException;

public class PpTool
{
    public static void main(String[] args)
    {
        System.err.println(
                "\n\n" +
                "******************************************************************************\n" + 
                "*                                                                            *\n" +
                "* pptool is deprecated, use commandlineclient instead, see dev-guide for     *\n" +
                "* more info.                                                                 *\n" +
                "*                                                                            *\n" +
                "******************************************************************************\n" + 
                "\n\n");
        
        try
        {
            runWithInput(args, System.in, System.out, System.err);
        } catch (PpToolSystemExitException e) {
            // The no-message form comes from paths that already printed their error, so nothing
            // more is printed here.
            if (e.getMessage() != null) {
                System.err.println(e.getMessage());
            }
            System.exit(1);
        }
    }

    public static void runWithInput(String[] args, InputStream in, PrintStream out, PrintStream err)
    {
        PpToolCommandLineParser commandLineParser = new PpToolCommandLineParser();
        try
        {
            PpToolCommandLine commandLine = commandLineParser.parseCommandLine(args);

            PpToolCmClientFactory cmClientFactory = new PpToolCmClientFactory();
            CmClient cmClient = cmClientFactory.createCmClient(commandLine, err);
            PolicyCMServer cmServer = cmClient.getPolicyCMServer();
            CommandDispatcher commandDispatcher = new CommandDispatcher(
                    new LoginAgent(cmServer, cmClient.getUserServer()),
                    new Delete(cmServer, err, out),
                    new RunJava(cmClient, err, out)
            );

            // Verbose raises the "com.dorvavia" logger to INFO only after the client is built, so
            // it has no effect on logging during connection setup.
            if (commandLine.isVerboseEnabled()) {
            	Logger logger = Logger.getLogger("com.dorvavia");
            	logger.setLevel(Level.INFO);
            }
            
            commandDispatcher.performCommand(commandLine, err);

        }
        catch (ParseException e)
        {
            // For example, leaving out the required -u or -p option lands here.
            exitWithError(err, commandLineParser, e);
        }
        catch (UnknownCommandException e)
        {
            exitWithError(err, commandLineParser, e);
        }
        catch (MissingCommandException e)
        {
            exitWithError(err, commandLineParser, e);
        }
    }

    /**
     * Prints the message and the help text, then throws so that main exits with status 1.
     */
    private static void exitWithError(PrintStream err, PpToolCommandLineParser commandLineParser, Exception e)
    {
        err.println("Error: "+e.getMessage());
        commandLineParser.printHelp(err);
        throw new PpToolSystemExitException();
    }
}
