package com.dorvavia.cm.xml.io;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserServer;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.logging.Logger;

@PublicApi
public class FileImporter
{
    protected static final String CLASS = FileImporter.class.getName();
    protected static final Logger LOG = Logger.getLogger(CLASS);

    protected final PolicyCMServer _cmServer;
    protected final UserServer _userServer;
    protected DispatchingDocumentImporter _importer;
    /**
     * Set by login; logout reads it, so login must have been called first.
     */
    protected Caller _caller;

    public FileImporter(String appCfg) throws Exception
    {
        // Wraps the single config argument in a one-element array for ApplicationFactory.
        this((CMApplication) ApplicationFactory.createApplication(
                new String[] {appCfg}));
    }

    public FileImporter(CMApplication application) throws Exception
    {
        _cmServer = application.getPolicyCMServer();
        _userServer = application.getUserServer();
    }

    /**
     * Lets a caller supply servers obtained elsewhere, as configurePafImporter does for the remote
     * client.
     */
    public FileImporter(PolicyCMServer cmServer, UserServer userServer)
    {
        _cmServer = cmServer;
        _userServer = userServer;
    }

    public void login(String user, String password) throws Exception
    {
        _caller = _userServer.loginAndMerge(user, password, null);
        _cmServer.setCurrentCaller(_caller);

        LOG.info("Logged in user" + _caller);
    }

    public void doImport(File toImport, URL baseUrl, boolean skipImported)
        throws Exception
    {
        // The importer is created once, on the first call; each call sets its own baseUrl.
        if (_importer == null) {
            _importer = new DispatchingDocumentImporter(_cmServer);
        }
        _importer.setBaseUrl(baseUrl);

        LOG.info("Importing file " + toImport);
        // Only files ending in .jar receive skipImported; any other file goes through the File
        // overload without it.
        if (toImport.getName().endsWith(".jar")) {
            _importer.importXML(new JarFile(toImport), skipImported);
        } else {
            _importer.importXML(toImport);
        }
        LOG.info("Done importing " + toImport);
    }

    public void logout() throws Exception
    {
        // Requires a prior login, since it looks the user up by the caller's id.
        _userServer.getUserByUserId(_caller.getUserId()).logout(_caller);
    }

    protected static void usage(String message)
        throws Error
    {
        System.err.println(message +
                           "\nUsage: java " + CLASS +
                           " config-file|connection-properties-url username password" +
                           " [-u baseUrl] [-noskip] xml-doc1" +
                           " [xml-doc2 [xml-docN]]");
        // Always throws, so code after a usage call in main never runs; main's catch then turns
        // the Error into exit status 1.
        throw new Error("Usage error.");
    }

    public static void main(String[] args) throws Exception
    {
        boolean failed = false;

        try {
            URL baseUrl = null;
            for (int i = 0; i < args.length; i++) {
                if ("-u".equals(args[i])) {
                    // A -u as the last argument has no URL after it.
                    if (i+1 == args.length) {
                        usage("No URL:");
                    }

                    try {
                        baseUrl = new URL(args[i+1]);
                    } catch (MalformedURLException e) {
                        usage("Malformed URL, " + e.getMessage());
                    }

                    args = remove(args, i, 2);
                    break;
                }
            }

            boolean skipImported = true;
            // Only the first -noskip is taken in the same way; without it, skipImported stays
            // true.
            for (int i = 0; i < args.length; i++) {
                if ("-noskip".equals(args[i])) {
                    skipImported = false;
                    args = remove(args, i, 1);
                    break;
                }
            }

            // After option removal, config, user, password and at least one file are needed.
            if (args.length < 4) {
                usage("Wrong number of arguments:");
            }

            File toImport = new File(args[3]);

            if (!toImport.exists()) {
                System.err.println("Can't find file " + args[3]);
                failed = true;
                return;
            }

            File[] importFiles;

            // For a directory, only its regular files ending in .xml or .jar are imported, without
            // descending into subdirectories, and any arguments after the directory are ignored.
            if (toImport.isDirectory()) {
                importFiles = toImport.listFiles(new FileFilter ()
                    {
                        public boolean accept (File pathName)
                        {
                            return pathName.isFile() &&
                                (pathName.getName().endsWith(".xml")
                                    || pathName.getName().endsWith(".jar"));
                        }
                    });
            } else if (args.length > 4) {
                // With more than four arguments, every argument from the fourth on is a file: six
                // arguments give three files, each checked for existence before any login.
                importFiles = new File[args.length - 3];
                for (int i = 3; i < args.length; i++) {
                    importFiles[i-3] = new File(args[i]);
                    if (!importFiles[i-3].exists()) {
                        System.err.println("Can't find file " + args[i]);
                        failed = true;
                        return;
                    }
                }
            } else {
                importFiles = new File[] { toImport };
            }

            FileImporter importer = null;
            if (args[0].startsWith("http://")) {
                importer = configurePafImporter(args[0]);
            } else {
                importer = new FileImporter(args[0]);
            }

            importer.login(args[1], args[2]);

            for (int i = 0; i < importFiles.length; i++) {
                File curFile = importFiles[i];

                System.out.println("Importing " + curFile);
                if (baseUrl != null) {
                    importer.doImport(importFiles[i], baseUrl, skipImported);
                } else {
                    URL fileBaseURL = new URL("file://" +
                                              curFile.getAbsoluteFile().getParent() + "/");
                    importer.doImport(importFiles[i], fileBaseURL, skipImported);
                }
            }

            importer.logout();
        } catch (Throwable e) {
            System.err.println("Exception in importing " + e);
            e.printStackTrace();
            failed = true;
            return;
        } finally {
            try {
                // Errors from stopping are swallowed so that System.exit below is always reached
                // with the chosen status.
                ApplicationFactory.stop();
            } catch (Throwable ignore) {
            }
            if (failed) {
                System.exit(1);
            } else {
                System.exit(0);
            }
        }
    }

    private static String[] remove(String[] args, int index, int length)
    {
        // Copies the part before index and the part after index+length; removing two elements at
        // index 3 from six leaves four.
        String[] newArgs = new String[args.length - length];
        System.arraycopy(args, 0, newArgs, 0, index);
        System.arraycopy(args, index + length, newArgs, index, args.length - index - length);
        return newArgs;
    }

    private static FileImporter configurePafImporter(String connectionPropertiesUrl)
        throws Exception
    {
        // The context class loader is used for the implementation classes, while Application
        // itself is loaded with Class.forName's default loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        /*
         * The application classes are loaded by reflection so that this class
         * does not link directly against them.
         */

        Class<?> Application = Class.forName("com.dorvavia.application.Application");
        Class<?> StandardApplication = Class.forName("com.dorvavia.application.StandardApplication", true, cl);
        Class<?> ConnectionProperties = Class.forName("com.dorvavia.application.ConnectionProperties", true, cl);
        Class<?> HttpCmClientHelper = Class.forName("com.dorvavia.cm.client.HttpCmClientHelper", true, cl);

        // Order matters: the HTTP client is added to the application, the connection properties
        // are read, and only then is init called, before the client's servers are handed to a new
        // FileImporter.
        Object app = StandardApplication.getConstructor(String.class).newInstance("xmlio");

        Object connectionProperties = ConnectionProperties.getConstructor(URL.class).newInstance(
                new URL(connectionPropertiesUrl));

        Method createAndAddToApplication = HttpCmClientHelper.getMethod("createAndAddToApplication", Application, ConnectionProperties);

        // The helper method is static, hence the null target.
        CmClient client = (CmClient) createAndAddToApplication.invoke(null, app, connectionProperties);

        StandardApplication.getMethod("readConnectionProperties", ConnectionProperties).invoke(app, connectionProperties);

        StandardApplication.getMethod("init").invoke(app);

        return new FileImporter(client.getPolicyCMServer(), client.getUserServer());
    }
}
