/*
 * Imports XML and JAR files into the content system as a given user. parseCommandLine collects
 * force, username, password and the positional file paths. execute then builds an application with
 * a CM client from the connection properties, initialises it, and logs in. It then feeds each path
 * in order to a DispatchingDocumentImporter. JAR files are imported with a skip-identical flag
 * that --force turns off; other files are imported without it.
 */
package com.dorvavia.cli.command;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClientBase;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.user.server.Caller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class ImportCLICommand extends AbstractCLICommand
{
    private static final char FORCE_IMPORT_OPTIONS_SHORT_KEY = 'f';

    private static final String FORCE_IMPORT_OPTIONS_LONG_KEY = "force";

    private static final char USERNAME_OPTIONS_SHORT_KEY = 'u';

    private static final String USERNAME_OPTIONS_LONG_KEY = "username";

    private static final char PASSWORD_OPTIONS_SHORT_KEY = 'p';

    private static final String PASSWORD_OPTIONS_LONG_KEY = "password";

    /**
     * Filled by parseCommandLine and consumed in order by execute.
     */
    private List<String> paths;

    private boolean forceImport = false;

    private String username = null;

    private String password = null;

    public ImportCLICommand()
    {
        paths = new ArrayList<String>();
    }

    @Override
    public Options buildOptions()
    {
        Options options = super.buildOptions();

        OptionBuilder.withLongOpt(FORCE_IMPORT_OPTIONS_LONG_KEY);
        OptionBuilder.withDescription("Import all content, even if identical content is present in the installation.");
        Option skipImportedOption = OptionBuilder.create(FORCE_IMPORT_OPTIONS_SHORT_KEY);

        OptionBuilder.withLongOpt(USERNAME_OPTIONS_LONG_KEY);
        OptionBuilder.hasArgs(1);
        OptionBuilder.withArgName("USERNAME");
        OptionBuilder.withDescription("Username to use when importing. Defaults to 'sysadmin'.");
        Option usernameOption = OptionBuilder.create(USERNAME_OPTIONS_SHORT_KEY);

        OptionBuilder.withLongOpt(PASSWORD_OPTIONS_LONG_KEY);
        OptionBuilder.hasArgs(1);
        OptionBuilder.withArgName("PASSWORD");
        OptionBuilder.withDescription("Password to use when importing. Defaults to 'sysadmin'.");
        Option passwordOption = OptionBuilder.create(PASSWORD_OPTIONS_SHORT_KEY);

        options.addOption(skipImportedOption);
        options.addOption(usernameOption);
        options.addOption(passwordOption);

        return options;
    }

    @Override
    public void parseCommandLine(CommandLine cl) throws MissingArgumentException
    {
        super.parseCommandLine(cl);

        // This flag only changes how JAR files are imported; see importFile.
        if (cl.hasOption(FORCE_IMPORT_OPTIONS_SHORT_KEY)) {
            forceImport = true;
        }

        // Without -u or -p, both username and password fall back to "sysadmin".
        username = cl.hasOption(USERNAME_OPTIONS_SHORT_KEY) ? cl.getOptionValue(USERNAME_OPTIONS_SHORT_KEY)
                : "sysadmin";

        password = cl.hasOption(PASSWORD_OPTIONS_SHORT_KEY) ? cl.getOptionValue(PASSWORD_OPTIONS_SHORT_KEY)
                : "sysadmin";

        // Positional tokens are the file paths. The main class parses with stopAtNonOption, so in
        // "import -c X a.xml -f" both "a.xml" and "-f" become paths.
        if (cl.getArgs().length == 0) {
            // Being a ParseException, this makes the main class print this command's usage.
            throw new MissingArgumentException("Missing FILE argument");
        }

        for (String arg : cl.getArgs()) {
            paths.add(arg);
        }
    }

    @Override
    public void execute()
    {

        StandardApplication application = new StandardApplication("importer");

        try {
            ConnectionProperties connectionProperties = getConnectionProperties();
            // The CM client is created and registered with the application before the connection
            // properties are read and init runs; the CM server and user server are taken from it
            // only after init.
            CmClientBase cmClient = HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);

            application.readConnectionProperties(connectionProperties);
            application.init();

            PolicyCMServer cmServer = cmClient.getPolicyCMServer();

            // Setting the logged-in caller on the CM server makes the imports below run as that
            // user.
            Caller caller = cmClient.getUserServer().loginAndMerge(username, password, null);
            cmServer.setCurrentCaller(caller);

            DispatchingDocumentImporter importer = new DispatchingDocumentImporter(cmServer);

            // Files are checked one at a time, so with three paths and an unreadable third, the
            // first two are already imported before the FileNotFoundException, which is wrapped
            // below, ends the run.
            for (String path : paths) {
                File file = new File(path);
                if (!file.canRead()) {
                    throw new FileNotFoundException("Cannot read file: " + file.getAbsolutePath());
                }

                importFile(importer, file);
            }

        } catch (Exception e) {
            throw new RuntimeException("Error while importing! " + e.getMessage(), e);
        }
    }

    private void importFile(DispatchingDocumentImporter importer, File file) throws IOException, Exception
    {
        // The suffix test is case-sensitive, so "pack.JAR" goes through the XML branch.
        if (file.getName().endsWith(".jar")) {
            // The second argument is !forceImport: true by default and false with --force, which
            // per the option's description means identical content is imported anyway.
            importer.importXML(new JarFile(file), !forceImport);
        } else {
            importer.importXML(file);
        }
    }

    @Override
    public String getDescription()
    {
        return "Imports template and content XML into the Dorvavia installation. Supports XML- and JAR-files.";
    }

    @Override
    public String getShortUsage()
    {
        return "-c <CONNECTION PROPERTIES URL> [OPTIONS] FILE [FILE [...]]";
    }
}
