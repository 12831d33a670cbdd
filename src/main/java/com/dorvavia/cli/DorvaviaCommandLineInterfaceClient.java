/*
 * Builds the table of command names, picks the command named by the first argument, and runs it
 * through a fixed sequence: buildOptions, parse of the remaining arguments, parseCommandLine, then
 * execute. Built-in commands are registered first. db-install and service-loaded extensions are
 * added only when the matching system properties are set. Help text is printed for a missing or
 * unknown command and for parse errors. Every failure path ends the process with exit status 1.
 */
package com.dorvavia.cli;

import com.dorvavia.cli.command.ImportCLICommand;
import com.dorvavia.cli.command.InstallCLICommand;
import com.dorvavia.cli.command.DorvaviaCLICommand;
import com.dorvavia.cli.command.DorvaviaCLICommandProvider;
import com.dorvavia.cli.command.ReindexBatchCLICommand;
import com.dorvavia.cli.command.ReindexCLICommand;
import com.dorvavia.cli.command.ReindexOfflineCLICommand;
import com.dorvavia.cli.command.UpgradeCLICommand;
import com.dorvavia.cli.command.VersionCLICommand;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Command line interface client for Dorvavia. Can be extended to add additional commands. To do so, create an
 * implementation of {@link DorvaviaCLICommandProvider} and register it as a service under
 * /META-INF/services/com.dorvavia.cli.command.DorvaviaCLICommandProvider. Add the jar in question to the classpath and
 * add -Dp.extend=TRUE to the java options to enable command extension.
 */
public class DorvaviaCommandLineInterfaceClient
{
    private static final String COMMAND_KEY_VERSION = "version";
    private static final String COMMAND_KEY_IMPORT = "import";
    private static final String COMMAND_KEY_UPGRADEDB = "db-upgrade";
    private static final String COMMAND_KEY_INSTALLDB = "db-install";
    private static final String COMMAND_KEY_REINDEX = "reindex";
    private static final String COMMAND_KEY_REINDEX_BATCH = "reindex-batch";
    private static final String COMMAND_KEY_REINDEX_OFFLINE = "reindex-offline";

    public static void main(String[] args)
    {
        // LinkedHashMap keeps insertion order, so help lists the built-ins in the order put below,
        // followed by any extensions in the order loadExtensions adds them.
        Map<String, DorvaviaCLICommand> commands = new LinkedHashMap<String, DorvaviaCLICommand>();

        commands.put(COMMAND_KEY_VERSION, new VersionCLICommand());
        commands.put(COMMAND_KEY_IMPORT, new ImportCLICommand());
        commands.put(COMMAND_KEY_UPGRADEDB, new UpgradeCLICommand());
        commands.put(COMMAND_KEY_REINDEX, new ReindexCLICommand());
        commands.put(COMMAND_KEY_REINDEX_BATCH, new ReindexBatchCLICommand());
        commands.put(COMMAND_KEY_REINDEX_OFFLINE, new ReindexOfflineCLICommand());

        // Only presence is tested, so -Dp.unsafe with any value, even empty, registers db-install;
        // without it "db-install" is reported as an unknown command.
        if (System.getProperty("p.unsafe") != null) {
            commands.put(COMMAND_KEY_INSTALLDB, new InstallCLICommand());
        }

        // Extensions are loaded after all built-ins, including db-install when enabled, so the
        // clash check in loadExtensions sees every built-in name.
        if (System.getProperty("p.extend") != null) {
            loadExtensions(commands);
        }

        // System.exit never returns, so args[0] below is only read when at least one argument
        // exists.
        if (args.length == 0) {
            printHelp("No command given.", commands);
            System.exit(1);
        }

        String command = args[0];
        DorvaviaCLICommand cliCommand = null;
        // Matching is exact and case-sensitive; the unknown branch exits, so cliCommand is
        // non-null from here on.
        if (commands.containsKey(command)) {
            cliCommand = commands.get(command);
        } else {
            printHelp(String.format("Unknown command: '%s'.", command), commands);
            System.exit(1);
        }

        Options commandOptions = cliCommand.buildOptions();
        // Drops the command word, e.g. "import -c X a.xml" leaves ["-c", "X", "a.xml"] for the
        // parser.
        String[] optionsArgs = new String[args.length - 1];
        System.arraycopy(args, 1, optionsArgs, 0, args.length - 1);

        try {
            // With stopAtNonOption true, the first non-option token and everything after it go to
            // getArgs, which import uses as its file list. A missing required option such as -c
            // throws a ParseException here, before parseCommandLine runs.
            CommandLine commandLine = new PosixParser().parse(commandOptions, optionsArgs, true);
            cliCommand.parseCommandLine(commandLine);
            cliCommand.execute();
        } catch (ParseException e) {
            printUsageHelp(cliCommand, command, e.getMessage(), commandOptions);
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Groups every provider's commands by key, then registers them in sorted key order. A key
     * offered by exactly one provider keeps that key unless a built-in already uses it. In that
     * case, or when several providers offer the key, each implementation is registered under its
     * fully qualified class name.
     */
    private static void loadExtensions(Map<String, DorvaviaCLICommand> commands)
    {
        ServiceLoader<DorvaviaCLICommandProvider> loader = ServiceLoader.load(DorvaviaCLICommandProvider.class);

        Map<String, List<DorvaviaCLICommand>> extensions = new HashMap<String, List<DorvaviaCLICommand>>();

        // gather all service providers - both overriding and new ones
        for (DorvaviaCLICommandProvider providers : loader) {
            for (Map.Entry<String, DorvaviaCLICommand> cmd : providers.getDorvaviaCLICommands().entrySet()) {
                List<DorvaviaCLICommand> list = extensions.get(cmd.getKey());
                if (list == null) {
                    list = new ArrayList<DorvaviaCLICommand>();
                    extensions.put(cmd.getKey(), list);
                }
                list.add(cmd.getValue());
            }
        }

        // HashMap key order is unspecified, so sorting gives a stable registration and help order.
        List<String> sortedCommands = new ArrayList<String>(extensions.keySet());
        Collections.sort(sortedCommands);

        for (String command : sortedCommands) {
            List<DorvaviaCLICommand> cmds = extensions.get(command);
            // Example: if one provider offers "reindex", the built-in keeps "reindex" and the
            // extension is listed under its class name; if one provider offers "export", it is
            // listed as "export".
            if (cmds.size() == 1) {
                // single implementer of this command - test that it is not
                // clashing with an inbuilt command
                if (commands.containsKey(command)) {
                    // keep the inbuilt command, add using the name of the implementing class
                    commands.put(cmds.get(0).getClass().getName(), cmds.get(0));
                } else {
                    // working with the key of the provider.
                    commands.put(command, cmds.get(0));
                }
            } else {
                // multiple providers for this command, add using the name of
                // the implementing class.
                for (DorvaviaCLICommand cli : cmds) {
                    // If two providers return instances of the same class, the later put replaces
                    // the earlier under that class-name key.
                    commands.put(cli.getClass().getName(), cli);
                }
            }
        }
    }

    private static void printHelp(String message, Map<String, DorvaviaCLICommand> commands)
    {
        PrintWriter pw = new PrintWriter(System.out);

        pw.println();
        pw.println(message);

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, DorvaviaCLICommand> commandEntry : commands.entrySet()) {
            sb.append(commandEntry.getKey() + " | ");
        }
        // The guard keeps delete from being given a negative start index when the map is empty.
        if (commands.size() > 0) {
            // Strips the "| " left by the last entry, e.g. "version | import | " becomes "version
            // | import ".
            sb.delete(sb.length() - 2, sb.length());
        }

        pw.println("usage:\t" + sb.toString());
        pw.println();
        pw.println("Valid commands:");
        pw.println();

        for (Map.Entry<String, DorvaviaCLICommand> commandEntry : commands.entrySet()) {
            // Left-justifies each name in an 18-character column so the descriptions line up.
            pw.printf(" * %-18s %s", commandEntry.getKey(), commandEntry.getValue().getDescription());
            pw.println();
        }

        pw.println();
        pw.println("Each command has its own set of arguments. Run command without arguments to get help.");
        pw.println();
        pw.flush();
        pw.close();
    }

    private static void printUsageHelp(DorvaviaCLICommand cliAwareCommand, String command, String message,
            Options buildOptions)
    {
        PrintWriter pw = new PrintWriter(System.out);

        pw.println();
        pw.println(message);
        pw.println();
        pw.println("[" + command + "]: " + cliAwareCommand.getDescription());
        pw.println();
        // HelpFormatter writes to System.out on its own, so this flush keeps the lines above from
        // appearing after the options table.
        pw.flush();
        String usageString = command + " " + cliAwareCommand.getShortUsage() + "\n";
        // Width 120, header "options:", no footer; autoUsage false makes the "usage:" line use
        // usageString as given instead of one generated from the options.
        new HelpFormatter().printHelp(120, usageString, "options:", buildOptions, null, false);
        pw.println();
        pw.flush();
        pw.close();
    }
}
