/*
 * Upgrades a remote installation after an optional interactive confirmation. parseCommandLine
 * reads the -d and -f flags on top of the parent's options. execute then fetches the code and data
 * versions through the management proxy and builds a message describing the move from the data
 * version to the code version. It either prints that message with a [DRY-RUN] prefix or calls
 * upgrade on the service. Any failure, including the remote calls, is rethrown wrapped in a
 * RuntimeException whose message starts with 'Error during upgrade!'.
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
 * CLI command for upgrading a remote Dorvavia installation.
 */
public class UpgradeCLICommand extends AbstractCLICommand {

	private static final char DRY_RUN_OPTIONS_SHORT_KEY = 'd';
	private static final String DRY_RUN_OPTIONS_LONG_KEY = "dryrun";
	private static final char FORCE_OPTIONS_SHORT_KEY = 'f';
	private static final String FORCE_OPTIONS_LONG_KEY = "force";

	private boolean force = false;
	private boolean isDryRun = false;

	@SuppressWarnings("static-access")
	@Override
	public Options buildOptions() {

		Options options = super.buildOptions();

		// Both flags take no value; parseCommandLine reads only whether each is present.
		OptionBuilder.hasArg(false);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("DRY RUN");
		OptionBuilder.withDescription("The upgrade is only a dry-run.");
		OptionBuilder.withLongOpt(DRY_RUN_OPTIONS_LONG_KEY);
		Option dryrunOption = OptionBuilder.create(DRY_RUN_OPTIONS_SHORT_KEY);

		OptionBuilder.hasArg(false);
		OptionBuilder.isRequired(false);
		OptionBuilder.withArgName("FORCE");
		OptionBuilder.withDescription("No upgrade confirmation will be prompted for.");
		OptionBuilder.withLongOpt(FORCE_OPTIONS_LONG_KEY);
		Option forceOption = OptionBuilder.create(FORCE_OPTIONS_SHORT_KEY);

		options.addOption(dryrunOption);
		options.addOption(forceOption);

		return options;
	}

	@Override
	public void parseCommandLine(CommandLine commandLine) throws MissingArgumentException {
		super.parseCommandLine(commandLine);

		force = commandLine.hasOption('f');
		isDryRun = commandLine.hasOption('d');
	}

	@Override
	public void execute() {
		try {

			InstallationManagementService managementService = getInstallationManagementProxy();

			ProductVersion codeVersion = managementService.getProductCodeVersion();
			ProductVersion dataVersion = managementService.getProductDataVersion();

			String upgradeActionString = String.format("Performing this action will upgrade the Dorvavia installation from '%s' to '%s'.", dataVersion.toString(), codeVersion.toString());

			// The prompt appears only when neither flag is set, and --dryrun wins over --force, so
			// giving both still only prints the message.
			if(!force && !isDryRun) {
				System.out.println(upgradeActionString);
				System.out.print("Are you sure you wish to upgrade? [y/N]: ");

				Scanner scanner = new Scanner(System.in);

				boolean confirmed = false;

				while(!confirmed) {
					String confirm = scanner.nextLine();

					// An empty line counts as no, matching the [y/N] default. Answers are
					// case-insensitive, and anything else prompts again. If input ends, nextLine
					// throws, and that exception is rethrown wrapped below.
					if("n".equalsIgnoreCase(confirm) || "".equals(confirm)) {
						System.out.println("Aborted!");
						scanner.close();
						return;
					} else if("y".equalsIgnoreCase(confirm)) {
						confirmed = true;
						scanner.close();
					} else {
						System.out.print("Please answer 'y' or 'n': ");
					}
				}
			}

			if(isDryRun) {
				System.out.println("[DRY-RUN] " + upgradeActionString);
			} else {
				managementService.upgrade(false);
				System.out.println("Upgrade successful!");
			}
		} catch(Exception e) {
			throw new RuntimeException("Error during upgrade! " + e.getMessage(), e);
		}
	}

	@Override
	public String getDescription() {
		return "Performs a database upgrade of the Dorvavia installation. WARNING: might modify database. IRREVERSIBLE!";
	}
}
