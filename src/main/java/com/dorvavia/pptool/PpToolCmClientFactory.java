/*
 * Builds the CM client pptool talks to. It parses the connection properties string from the
 * command line as a URL and creates a StandardApplication named "pptool". It then creates an HTTP
 * CM client from those properties, registers it with the application, initialises the application
 * and returns the client. Every failure is written to the error stream and converted to
 * PpToolSystemExitException.
 */
package com.dorvavia.pptool;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;

import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.cli.ParseException;

public class PpToolCmClientFactory
{
    /**
     * Replaced on each createCmClient call.
     */
    private StandardApplication _application;

    URL getConnectionPropertiesUrl(PpToolCommandLine cmdLine, PrintStream err)
    {
        String connectionPropertiesString = cmdLine.getConnectionProperties();

        URL connectionPropertiesUrl = null;
        try
        {
            connectionPropertiesUrl = new URL(connectionPropertiesString);
        }
        catch (MalformedURLException e)
        {
            err.println("Invalid connection properties URL: " + connectionPropertiesString);
            // The parse error's message becomes the exit message, which main prints after the line
            // above.
            throw new PpToolSystemExitException(e.getMessage());
        }
        return connectionPropertiesUrl;
    }

    public CmClient createCmClient(PpToolCommandLine cmdLine, PrintStream err) throws ParseException
    {
        URL connectionPropertiesUrl = getConnectionPropertiesUrl(cmdLine, err);
        _application = new StandardApplication("pptool");
        try
        {
            ConnectionProperties connectionProperties = new ConnectionProperties(connectionPropertiesUrl);

            CmClient cmClient = HttpCmClientHelper.createAndAddToApplication(
                _application, connectionProperties);

            // The client is registered and the properties are read before init, so init sees both.
            _application.addApplicationComponent(cmClient);
            _application.readConnectionProperties(connectionProperties);

            _application.init();

            return cmClient;
        }
        catch (Exception e)
        {
            // Any exception during setup ends up here, and only its message is printed before the
            // exit signal is thrown.
            err.println("Couldn't set up connection to CM Server: " + e.getMessage());
            throw new PpToolSystemExitException();
        }
    }
}
