/*
 * Base class for commands that need a connection-properties URL. It contributes the required -c
 * option and stores its value during parseCommandLine. It derives three things from that value in
 * a chain: the connection properties, the "cm"/"httpEnvironment" bean, and an
 * installation-management service proxy at a fixed path under that environment's service URL. The
 * helpers only work after parseCommandLine has stored the URL. Each failure is rethrown as a
 * RuntimeException with a descriptive prefix.
 */
package com.dorvavia.cli.command;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.cm.client.HttpEnvironment;
import com.dorvavia.ejb.installation.InstallationManagementService;

import java.net.MalformedURLException;
import java.net.URL;

import no.tornado.brap.client.ServiceProxyFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class AbstractCLICommand implements DorvaviaCLICommand
{
    private static final char CONNECTION_PROPERTIES_URL_OPTIONS_SHORT_KEY = 'c';

    private static final String CONNECTION_PROPERTIES_URL_OPTIONS_LONG_KEY = "connection-properties";

    private static final String INSTALLATION_MANAGEMENT_SERVICE_URL = "/installationmanagement-service";

    /**
     * Null until parseCommandLine runs; getConnectionProperties fails on a null value because
     * constructing the URL throws, and that exception is wrapped.
     */
    private String connectionPropertiesUrlString = null;

    @Override
    public Options buildOptions()
    {
        Options options = new Options();

        // OptionBuilder holds static state: settings accumulate until create builds the option and
        // resets them. Each option's builder calls must therefore run together, immediately before
        // its create.
        OptionBuilder.hasArgs(1);
        // Because -c is required, the parser rejects a command line without it before
        // parseCommandLine is reached.
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("CONNECTION PROPERTIES URL");
        OptionBuilder.withDescription("Required. A URL pointing to the connection properties.");
        OptionBuilder.withLongOpt(CONNECTION_PROPERTIES_URL_OPTIONS_LONG_KEY);
        Option connectionPropertiesOption = OptionBuilder.create(CONNECTION_PROPERTIES_URL_OPTIONS_SHORT_KEY);

        options.addOption(connectionPropertiesOption);

        return options;
    }

    @Override
    public void parseCommandLine(CommandLine commandLine) throws MissingArgumentException
    {
        // Looked up by the short key; the long form --connection-properties resolves to the same
        // option.
        connectionPropertiesUrlString = commandLine.getOptionValue(CONNECTION_PROPERTIES_URL_OPTIONS_SHORT_KEY);
    }

    @Override
    public abstract void execute();

    @Override
    public abstract String getDescription();

    @Override
    public String getShortUsage()
    {
        return "-c <CONNECTION PROPERTIES URL> [OPTIONS]";
    }

    protected ConnectionProperties getConnectionProperties()
    {
        try {
            URL connectionPropertiesUrl = new URL(connectionPropertiesUrlString);
            return new ConnectionProperties(connectionPropertiesUrl);
        } catch (Exception e) {
            throw new RuntimeException("Error while reading connection properties! " + e.getMessage(), e);
        }
    }

    protected HttpEnvironment getHttpEnvironment()
    {
        ConnectionProperties connectionProperties = getConnectionProperties();
        try {
            HttpEnvironment httpEnvironment = connectionProperties.getBean("cm", "httpEnvironment",
                    HttpEnvironment.class);
            // This exception is thrown inside the try, so the catch below rewraps it and the final
            // message starts with "Error while reading httpEnvironment configuration! ".
            if (httpEnvironment == null) {
                throw new RuntimeException("Connection properties did not contain httpEnvironment configuration!");
            }
            return httpEnvironment;
        } catch (Exception e) {
            throw new RuntimeException("Error while reading httpEnvironment configuration! " + e.getMessage(), e);
        }
    }

    protected InstallationManagementService getInstallationManagementProxy()
    {
        URL serviceUrl;
        try {
            HttpEnvironment httpEnvironment = getHttpEnvironment();

            // The path is appended by plain string concatenation to whatever getServiceUrl
            // returns.
            String installationManagementServiceUrlString = httpEnvironment.getServiceUrl()
                    + INSTALLATION_MANAGEMENT_SERVICE_URL;
            serviceUrl = new URL(installationManagementServiceUrlString);

            HttpClient httpClient = new DefaultHttpClient();
            InstallationManagementService managementService = ServiceProxyFactory.createProxy(
                    InstallationManagementService.class, httpClient, serviceUrl.toExternalForm());
            return managementService;
        } catch (MalformedURLException e) {
            throw new RuntimeException("Error while creating InstallationManagementService proxy! " + e.getMessage(),
                    e);
        }
    }
}
