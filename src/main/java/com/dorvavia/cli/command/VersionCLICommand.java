/*
 * Prints the data and code versions reported by the remote installation's management service, data
 * version first; any failure is rethrown as a RuntimeException whose message starts with 'Error
 * while reading version info!'.
 */
package com.dorvavia.cli.command;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.ejb.installation.InstallationManagementService;

/**
 * CLI command for printing the version of a remote Dorvavia installation.
 */
public class VersionCLICommand extends AbstractCLICommand {

	@Override
	public void execute() {
		try {
			InstallationManagementService managementService = getInstallationManagementProxy();

			ProductVersion codeVersion = managementService.getProductCodeVersion();
			ProductVersion dataVersion = managementService.getProductDataVersion();

			// %s formats dataVersion through its toString, so both lines render the versions the
			// same way.
			System.out.println(String.format("Current data version is: '%s'", dataVersion));
			System.out.println(String.format("Current code version is: '%s'", codeVersion.toString()));

		} catch (Exception e) {
			throw new RuntimeException(
					"Error while reading version info! " + e.getMessage(), e);
		}
	}

	@Override
	public String getDescription() {
		return "Displays the current version of the Dorvavia installation.";
	}
}
