/*
 * Connects a standalone application to the CM server from a connection-properties URL and loads
 * XML content from jar files into it, reporting setup failures as Maven MojoExecutionExceptions.
 * The constructor builds the application, its HTTP CM client and the document importer. setCaller
 * then chooses the user the CM server acts for, importContent hands a jar to the importer, and
 * close logs out and destroys the application. The user resolved by setCaller is kept per thread
 * so that logout on the same thread can end that session.
 */
package com.dorvavia.plugin;

import com.dorvavia.application.Application;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.ConnectionPropertiesParseException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.HttpCmClientHelper;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.io.IOException;
import java.net.URL;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.plugin.MojoExecutionException;

public class ContentImporter {
    private final DispatchingDocumentImporter _importer;
    /**
     * Passed unchanged to every import call.
     */
    private final boolean allowSkip;
    private String userName;
    /**
     * When null, the caller is built from the user id without a login, and logout skips the user
     * logout call.
     */
    private String password;
    private Application application;
    private PolicyCMServer cmServer;
    private UserServer userServer;

    public ContentImporter(String applicationName, URL connectionPropertiesUrl,
            String userName, String password, boolean allowSkip) throws MojoExecutionException {
	this.allowSkip = allowSkip;
        CmClient cmClient;

        try {
	    this.application = new StandardApplication(applicationName);

            ConnectionProperties cp =
		new ConnectionProperties(connectionPropertiesUrl);

            // The client is registered with the application before readConnectionProperties and
            // init run, and its connection is checked only after init completes.
            cmClient = HttpCmClientHelper.createAndAddToApplication(this.application, cp);

	    this.application.readConnectionProperties(cp);
	    this.application.init();
	} catch (IOException e) {
	    throw new MojoExecutionException("Unable to read connection properties.", e);
	} catch (ConnectionPropertiesParseException e) {
	    throw new MojoExecutionException("Unable to read connection properties.", e);
	} catch (ConnectionPropertiesConfigurationException e) {
	    throw new MojoExecutionException("Unable to configure application.", e);
	} catch (IllegalApplicationStateException e) {
	    throw new MojoExecutionException("This should be IMPOSSIBLE!!!", e);
        }

	// Construction fails here when the client's service control reports no connection, before any
	// credentials, servers or importer are stored.
	if (!cmClient.getServiceControl().isConnected()) {
	    throw new MojoExecutionException("Failed to connect to the EJB server.");
	}

	this.userName = userName;
	this.password = password;
	this.cmServer = cmClient.getPolicyCMServer();
	this.userServer = cmClient.getUserServer();

	try {
	    this._importer =
		new DispatchingDocumentImporter(cmClient.getPolicyCMServer());
	} catch (ParserConfigurationException e) {
	    throw new MojoExecutionException("Unable to setup XML importer", e);
	}
    }

    /**
     * Per-thread record of the user set by setCaller, read and cleared by logout; a thread that
     * never called setCaller sees null.
     */
    ThreadLocal<User> user = new ThreadLocal<User>();

    @SuppressWarnings("boxing")
    public void setCaller() throws MojoExecutionException {
	try {
	    User user = this.userServer.getUserByLoginName(this.userName);

	    String userId = user.getUserId().getPrincipalIdString();

	    Caller caller = this.password != null ? user.login(this.password, Caller.NOBODY_CALLER) :
		new Caller(new UserId(userId));

	    this.cmServer.setCurrentCaller(caller);
	    this.user.set(user);

	} catch (Exception e) {
	    throw new MojoExecutionException(
		    String.format("Failed to look up user '%s': %s", this.userName, e.toString()), e);
	}
    }

    /**
     * Clears the thread-local user first. Then, if the CM server has a current caller, it removes
     * that caller and, only when a password was used to log in, ends the session through the
     * user's logout.
     */
    public void logout() throws MojoExecutionException {
	Caller caller = this.cmServer.getCurrentCaller();
	User user = this.user.get();
	this.user.set(null);

	if (caller != null) {
	    this.cmServer.setCurrentCaller(null);

	    if (this.password != null) {
		try {
		    user.logout(caller);
		} catch (Exception e) {
		    throw new MojoExecutionException("Failed to logout user", e);
		}
	    }
	}
    }

    public void close() throws MojoExecutionException {
	// Logout runs before destroy so the caller is cleared and the session ended while the
	// application still exists.
	logout();
	this.application.destroy();
    }

    public void importContent(JarFile jarFile) throws Exception {
        this._importer.importXML(jarFile, this.allowSkip);
    }
}
