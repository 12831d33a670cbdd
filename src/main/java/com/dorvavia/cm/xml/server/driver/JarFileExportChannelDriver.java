package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.cm.xml.server.input.ContentIdEventInputSource;
import com.dorvavia.cm.xml.server.input.InputSource;
import com.dorvavia.cm.xml.util.ContentXMLGenerator;
import com.dorvavia.cm.xml.util.ContentXMLJarer;
import com.dorvavia.cm.xml.util.XMLGenerator;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.PEARCMApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.impl.Mirror;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

/**
 * This channel driver exports an InputSource by creating jar files containing
 * xml representations of the content items. Each jar file is then placed in a
 * destination directory and, if a mirror directory is configured, also put
 * into that mirror.
 *
 * Do note that since all output files share the same basename, separate channel
 * definitions should always use dedicated directories to store resulting files.
 *
 * Files are named after the current time in milliseconds followed by file
 * extension jar.
 *
 * Possible config options:
 * <ul>
 * <li><b>encoding</b>: Encoding to use for xml exports.
 * <li><b>directory</b>: Directory to put output jar files in.
 * <li><b>mirrorDirectory</b>: Directory to mirror output jar files to. No
 * mirroring is done if this is empty.
 * <li><b>clearPreviousData</b>: If true the exported xml will clear any
 * previously imported data.
 * <li><b>remoteUsername</b>: Optional. The username to use when importing
 * files.
 * <li><b>remotePassword</b>: Optional. The password belonging to
 * remoteUsername.
 * <li><b>includeVersion</b>: Set to true if a version directive should be
 * included for each document.
 * </ul>
 *
 */
@PublicApi
public class JarFileExportChannelDriver extends ChannelDriver {
    protected final static String CLASS = JarFileExportChannelDriver.class
            .getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    /**
     * Per-JVM counters seeded with the class-load time; getJarName and getMirrorName only ever
     * move them forward.
     */
    private static long lastJar = System.currentTimeMillis();

    private static long lastMirror = System.currentTimeMillis();

    protected String directory;
    protected ReadOnlyCMServer cmServer;
    protected UserServer userServer;
    protected String encoding;
    protected String remoteUsername;
    protected String remotePassword;
    protected boolean clear;
    protected boolean includeVersion;
    protected String mirrorDirectory;

    public JarFileExportChannelDriver(ConfigRead config, InputSource input) {
        super(config, input);
        encoding = config.getString("encoding");
        directory = config.getString("directory");
        remoteUsername = config.getString("remoteUsername", false);
        remotePassword = config.getString("remotePassword", false);
        clear = config.getBoolean("clearPreviousData");
        includeVersion = config.getBoolean("includeVersion");
        mirrorDirectory = config.getString("mirrorDirectory");

        // File names are built by plain concatenation, so this keeps them inside the directory;
        // for example, "out" becomes "out/" on Unix.
        if (!directory.endsWith(File.separator)) {
            directory += File.separator;
        }

        // Only whether a password is set is logged; the value is masked.
        logger.info("Additional channel settings\nChannel encoding: "
                + encoding + "\nChannel directory: " + directory
                + "\nThread remoteUsername: " + remoteUsername
                + "\nThread remotePassword: " + (remotePassword != null ? "********" : null)
                + "\nClear content: " + clear + "\nInclude version "
                + includeVersion + "\nMirror directory: " + mirrorDirectory);
    }

    /**
     * Returns the CM Server of the current application, looked up on first
     * use.
     */
    protected ReadOnlyCMServer getCMServer() {
        if (cmServer == null) {
            // Fails with ClassCastException if the current application is not a PEARCMApplication.
            cmServer = ((PEARCMApplication) ApplicationFactory.getApplication()).getPolicyCMServer();
        }

        return cmServer;
    }

    /**
     * Returns the User Server of the current application, looked up on first
     * use.
     */
    protected UserServer getUserServer() {
        if (userServer == null) {
            userServer = ((PEARCMApplication) ApplicationFactory.getApplication()).getUserServer();
        }

        return userServer;
    }

    protected ContentXMLJarer getJarer() {
        try {
            return new ContentXMLJarer(getCMServer(), getUserServer(), encoding);
        } catch (ParserConfigurationException pce) {
            logger.logp(Level.SEVERE, CLASS, "", "Could not create jarer", pce);
            return null;
        }
    }

    @Override
    public void run() {

        // Each pass takes one input, handles it and releases it with the outcome. An Exception is
        // logged and the input released as failed, and the loop goes on until running is cleared.
        while (running) {
            InputData inputData = null;
            try {
                inputData = nextNode.getData();

                boolean failed = false;

                // check if we found a new style ContentIdInputData and process
                // accordingly:
                if (inputData instanceof ContentIdEventInputSource.ContentIdInputData) {
                    try {
                        failed = handleResult((ContentIdEventInputSource.ContentIdInputData) inputData);
                    } finally {
                        // Counted in finally so that inputs that throw are counted too.
                        handledPackets++;
                    }
                } else {
                    String result = inputData.getString();

                    try {
                        failed = handleResult(result);
                    } finally {
                        handledPackets++;
                    }

                }

                // Releases with the returned flag; true marks the input as failed.
                inputData.releaseInput(failed, null);
            } catch (Exception e) {
                logger.logp(Level.SEVERE, CLASS, "run",
                        "Uncaught exception from processing - import failed, channel="
                                + channelName, e);

                StringWriter error = new StringWriter();

                PrintWriter errorWriter = new PrintWriter(error);
                // The stack trace text is passed along as the failure reason.
                e.printStackTrace(errorWriter);

                errorWriter.flush();

                // Null when getData() itself threw; there is then nothing to release.
                if (inputData != null) {
                    inputData.releaseInput(true, error.getBuffer().toString());
                }
            }
        }
    }

    /**
     * Exports or removes the content item referred to by the given input data
     * by writing a jar file to the output directory.
     *
     * @return true if the operation should be regarded as a failure.
     */
    protected boolean handleResult(ContentIdEventInputSource.ContentIdInputData result) throws Exception {
        // Returning true marks the input as failed without writing a file.
        if (result == null) {
            return true; // failed
        }

        if (result.getContentId() == null || result.getAction() == null) {
            return true; // bad data
        }

        // Without an output directory nothing is written and the input counts as failed. The
        // string variant returns false in the same case.
        if (directory != null && directory.length() != 0) {
            // getJarName() gives a new name even for several items in the same millisecond.
            String fileName = directory + getJarName();

            // clean if error
            try {
                // Actions other than export and remove write no jar, but still reach the mirror
                // step and return false.
                if (result.getAction().equals("export")) {
                    // this is an export of xml + data
                    getJarer().createXMLJar(result.getContentId(), clear,
                            includeVersion, fileName, remoteUsername,
                            remotePassword);
                } else if (result.getAction().equals("remove")) {
                    // this is a remove - we have to create a proper batch
                    // holding a remove content element
                    String xmlName = System.currentTimeMillis() + ".xml";

                    // The batch holds a single remove element for the content id. The entry inside
                    // the jar is named after the current millisecond.
                    ContentXMLGenerator xmlGen = getJarer()
                            .getContentXMLGenerator();

                    ArrayList children = new ArrayList();
                    children.add(xmlGen.createRemoveContentElement(result
                            .getContentId()));

                    getJarer().createXMLJar(XMLGenerator.createBatchElement(
                            children, remoteUsername, remotePassword), xmlName,
                            fileName);
                }

                // Mirroring happens only after the jar was written completely.
                putMirrorFile(fileName);

                return false;
            } catch (Exception e) {
                // Any failure, mirroring included, removes the possibly partial jar and rethrows.
                // run() then releases the input as failed with the stack trace.
                File file = new File(fileName);
                file.delete();

                throw e;
            }
        } else {
            return true;
        }
    }

    /**
     * Writes the given xml into a new jar file in the output directory.
     *
     * @return false; failures are reported by throwing.
     */
    @Override
    protected boolean handleResult(String result) throws Exception {
        // Empty input counts as handled, not failed.
        if (result == null || result.length() == 0) {
            return false;
        }

        if (directory != null && directory.length() != 0) {
            String fileName = directory + getJarName();
            // clean if error

            try {
                getJarer().createXMLJar(result, "import.xml", fileName);

                putMirrorFile(fileName);

                return false;
            } catch (Exception e) {
                File file = new File(fileName);
                file.delete();

                throw e;
            }
        } else {
            return false;
        }
    }

    protected void putMirrorFile(String fileName) {
        // A null or empty mirrorDirectory disables mirroring.
        if (mirrorDirectory == null || mirrorDirectory.length() == 0) {
            return;
        }

        // Each file gets its own mirror transaction named by a unique timestamp, committed right
        // after the file is put.
        Mirror mirror = new Mirror(mirrorDirectory, getMirrorName());
        mirror.putFileAtomic(fileName);
        mirror.commit();
    }

    /**
     * Returns a strictly increasing millisecond name per JVM. If lastJar is 1000 and the clock
     * reads 1000 or 999, the name is 1001.jar, and the next call in that millisecond gives
     * 1002.jar. Shares the class lock with getMirrorName.
     */
    protected synchronized static String getJarName() {
        long now = System.currentTimeMillis();

        if (now > lastJar) {
            lastJar = now;
        } else {
            now = ++lastJar;
        }

        return "" + now + ".jar";
    }

    /**
     * Same scheme as getJarName with its own counter, so jar and mirror names advance
     * independently.
     */
    protected synchronized static long getMirrorName() {
        long now = System.currentTimeMillis();

        if (now > lastMirror) {
            lastMirror = now;
        } else {
            now = ++lastMirror;
        }

        return now;
    }
}
