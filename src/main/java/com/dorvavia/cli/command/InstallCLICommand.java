/*
 * Installs the database through the installation management service proxy. parseCommandLine turns
 * four flags into booleans. execute reads the code and data versions. If no data version exists,
 * it installs straight away. Otherwise it requires --clearDb and, unless --force is given, an
 * interactive y/n confirmation before calling install.
 */
package com.dorvavia.cli.command;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.ejb.installation.InstallationManagementService;

import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Performs a database install through the installation management service. Options allow clearing an existing
 * installation and skipping database init or content import.
 */
public class InstallCLICommand extends AbstractCLICommand
{

    private static final char SKIPCONTENTIMPORT_OPTIONS_SHORT_KEY = 'o';
    private static final char FORCE_OPTIONS_SHORT_KEY = 'f';
    private static final char CLEARDB_OPTIONS_SHORT_KEY = 'l';
    private static final char SKIPDB_OPTIONS_SHORT_KEY = 'b';
    /**
     * Set from flags in parseCommandLine; false when the flag is absent.
     */
    private boolean force = false;
    private boolean clearDb = false;
    private boolean skipDbInit = false;
    private boolean skipContentImport = false;

    @Override
    public Options buildOptions()
    {
        Options options = super.buildOptions();

        // All four options are value-less flags: -f/--force, -l/--clearDb, -b/--skipDbInit,
        // -o/--skipContentImport.
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("FORCE");
        OptionBuilder.withDescription("No clearDb confirmation will be prompted for.");
        OptionBuilder.withLongOpt("force");
        Option forceOption = OptionBuilder.create(FORCE_OPTIONS_SHORT_KEY);

        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("CLEARDB");
        OptionBuilder.withDescription("Existing installation will be cleared");
        OptionBuilder.withLongOpt("clearDb");
        Option clearOption = OptionBuilder.create(CLEARDB_OPTIONS_SHORT_KEY);

        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("SKIPDBINIT");
        OptionBuilder.withDescription("Skip database init");
        OptionBuilder.withLongOpt("skipDbInit");
        Option initOption = OptionBuilder.create(SKIPDB_OPTIONS_SHORT_KEY);

        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withArgName("SKIPCONTENTIMPORT");
        OptionBuilder.withDescription("Skip Content Import");
        OptionBuilder.withLongOpt("skipContentImport");
        Option importOption = OptionBuilder.create(SKIPCONTENTIMPORT_OPTIONS_SHORT_KEY);

        options.addOption(forceOption);
        options.addOption(clearOption);
        options.addOption(initOption);
        options.addOption(importOption);

        return options;
    }

    @Override
    public void parseCommandLine(CommandLine commandLine) throws MissingArgumentException
    {
        super.parseCommandLine(commandLine);

        // Each field is assigned on every parse, so an absent flag resets it to false.
        this.force = commandLine.hasOption(FORCE_OPTIONS_SHORT_KEY);
        this.clearDb = commandLine.hasOption(CLEARDB_OPTIONS_SHORT_KEY);
        this.skipDbInit = commandLine.hasOption(SKIPDB_OPTIONS_SHORT_KEY);
        this.skipContentImport = commandLine.hasOption(SKIPCONTENTIMPORT_OPTIONS_SHORT_KEY);
    }

    @Override
    public void execute()
    {
        try {
            InstallationManagementService managementService = getInstallationManagementProxy();
            ProductVersion codeVersion = managementService.getProductCodeVersion();
            ProductVersion dataVersion = managementService.getProductDataVersion();

            // A null data version is treated as no existing installation: install runs immediately
            // with no prompt, whatever the flags.
            if (dataVersion != null) {
                // When data already exists and --clearDb is absent, the method prints a message
                // and returns without calling install.
                if (!clearDb) {
                    System.out.println(codeVersion.toString()
                            + " is already installed and clearDb is false, nothing to do");
                    return;
                }

                String installActionString = String.format(
                        "Performing this action will install the Dorvavia installation '%s'.", codeVersion.toString());
                // The prompt is reached only when data exists, --clearDb is set and --force is
                // not.
                if (!force) {
                    System.out.println(installActionString);
                    System.out.print("Are you sure you wish to install? [y/N]: ");
                    Scanner scanner = new Scanner(System.in);
                    boolean confirmed = false;
                    while (!confirmed) {
                        String confirm = scanner.nextLine();
                        // Answers are matched exactly, ignoring case: "n" or an empty line aborts,
                        // "y" proceeds, anything else such as "yes" asks again. If input ends,
                        // nextLine throws and the catch below wraps it.
                        if ("n".equalsIgnoreCase(confirm) || "".equals(confirm)) {
                            System.out.println("Aborted!");
                            scanner.close();
                            return;
                        }
                        if ("y".equalsIgnoreCase(confirm)) {
                            confirmed = true;
                            scanner.close();
                        } else {
                            System.out.print("Please answer 'y' or 'n': ");
                        }
                    }
                }
            }

            // force is not passed on; it only controls the prompt above.
            managementService.install(clearDb, skipDbInit, skipContentImport);
            System.out.println("Install successful!");
        } catch (Exception e) {
            // Covers every failure in the block, including proxy creation and the version lookups.
            throw new RuntimeException("Error during install! " + e.getMessage(), e);
        }
    }

    @Override
    public String getDescription()
    {
        return "Performs a database install of Dorvavia. WARNING: will overwrite data. IRREVERSIBLE!";
    }
}
