/*
 * Checks how client applications reach the hub over HTTP. The first test reads a started hub's
 * connection properties and lets HttpCmClientHelper add the repository and user service clients to
 * an application. It then checks that both use the hub's content hub URL, are serving, and answer
 * real calls. The second test starts a bare Jetty server on a free port with only a status servlet
 * reporting a version one minor ahead. Against it the user service client is neither connected nor
 * serving, and a login throws ServiceUnavailableRemoteException.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.StandardApplication;
import com.dorvavia.common.ProductVersion;
import com.dorvavia.test.common.HubServer;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.user.server.ServiceUnavailableRemoteException;
import com.dorvavia.user.server.UserId;

import no.tornado.brap.servlet.ProxyServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A client application connects to the hub through its connection.properties and passes the
 * version check; a hub of another version is refused.
 */
public class HttpCmClientHelperTest extends TestBase
{
    public void testApplicationConnectsThroughConnectionProperties() throws Exception
    {
        HubServer hub = new HubServer(getTempDir());
        hub.start();
        StandardApplication application = new StandardApplication("hub-client");
        try {
            ConnectionProperties connectionProperties = new ConnectionProperties(hub.getConnectionPropertiesUrl());
            // The helper adds the clients and the application reads the properties before init, so
            // the clients are configured when the application starts.
            HttpCmClientHelper.createAndAddToApplication(application, connectionProperties);
            application.readConnectionProperties(connectionProperties);
            application.init();

            HttpContentRepositoryClient repositoryClient = (HttpContentRepositoryClient) application
                .getApplicationComponent(HttpContentRepositoryClient.DEFAULT_COMPOUND_NAME);
            HttpUserServiceClient userServiceClient = (HttpUserServiceClient) application
                .getApplicationComponent(HttpUserServiceClient.DEFAULT_COMPOUND_NAME);
            assertEquals(hub.getContentHubUrl(), repositoryClient.getHttpEnvironment().getServiceUrl());
            assertEquals(hub.getContentHubUrl(), userServiceClient.getHttpEnvironment().getServiceUrl());
            assertTrue(repositoryClient.getServiceControl().isServing());
            assertTrue(userServiceClient.getServiceControl().isServing());
            // The refusal test derives its other version from ProductVersion.CODE, so this checks
            // that the client carries a real version.
            assertTrue(ProductVersion.CODE.isRealVersion());

            assertNotNull(repositoryClient.getContentRepository().getMajorService().getMajorByName("Article"));
            // In the hub's default data, the login name sysadmin maps to the user id 98.
            assertEquals(new UserId("98"), userServiceClient.getUserService().getUserIdByLoginName("sysadmin"));
        } finally {
            application.destroy();
            hub.stop();
        }
    }

    public void testHubOfAnotherVersionIsRefused() throws Exception
    {
        // Port 0 lets Jetty pick a free port, read back from the first connector for the client's
        // URL.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/content-hub");
        // Only the status endpoint exists under the context path the client is given, so the
        // client can do nothing here but its status check.
        context.addServlet(new ServletHolder(new OtherVersionStatusServlet()), "/content-hub-status");
        server.setHandler(context);
        server.start();
        StandardApplication application = new StandardApplication("hub-client");
        try {
            HttpUserServiceClient client = new HttpUserServiceClient();
            client.setHttpEnvironment(new HttpEnvironment("http://localhost:"
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/content-hub"));
            application.addApplicationComponent(client);
            application.init();

            // The status reports connected and serving, so the client's refusal comes from the
            // version alone.
            assertFalse(client.getServiceControl().isConnected());
            assertFalse(client.getServiceControl().isServing());
            // An empty catch is the expected path; reaching fail means a hub of another version
            // was accepted.
            try {
                client.getUserService().login("sysadmin", "sysadmin");
                fail();
            } catch (ServiceUnavailableRemoteException expected) {
            }
        } finally {
            application.destroy();
            server.stop();
        }
    }

    /** A hub status that is serving, one minor version ahead of the client. */
    public static class OtherVersionStatusServlet extends ProxyServlet
    {
        @Override
        protected Object getService()
        {
            // ProxyServlet serves this object's methods to the client's status check.
            return new OtherVersionStatus();
        }
    }

    public static class OtherVersionStatus implements ContentHubStatusProvider
    {
        public ProductVersion getProductVersion()
        {
            // For a client version generation g, major M and minor m, the hub claims g.M.(m+1),
            // which differs only in the minor.
            return new ProductVersion(ProductVersion.CODE.getGeneration(), ProductVersion.CODE.getMajor(),
                ProductVersion.CODE.getMinor() + 1);
        }

        public int getStatusCode()
        {
            // Status code 0, together with connected and serving true, leaves the version as the
            // only difference.
            return 0;
        }

        public boolean isConnected()
        {
            return true;
        }

        public boolean isServing()
        {
            return true;
        }
    }
}
