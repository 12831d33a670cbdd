/*
 * Drives one component through a StandardApplication's whole life. Connection properties are read
 * into a bean at init, and the service control connects and starts serving. A mocked servlet setup
 * lets the heartbeat filter find the application, and stopping and then destroying bring the
 * status back down. EchoComponent records each callback in fields the test asserts on.
 */
package com.dorvavia.application;

import com.dorvavia.application.servlet.ApplicationHeartbeatFilter;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.mockito.Mockito;

/**
 * A StandardApplication built from a connection-properties file runs its components.
 */
public class StandardApplicationLifecycleTest extends TestBase
{
    public static class Endpoint
    {
        String _host;
        int _port;
        public void setHost(String host) { _host = host; }
        public void setPort(int port) { _port = port; }
    }

    /**
     * Its state hooks report the new status at once through setServing, setConnected and their
     * opposites, so each status asserted later reflects the call just made; it also serves without
     * first needing a connection.
     */
    public static class EchoComponent extends ApplicationComponentImpl implements ApplicationComponent, NeedHeartbeat
    {
        Endpoint _endpoint;
        final AtomicInteger _heartbeats = new AtomicInteger();
        boolean _inited, _destroyed;

        public EchoComponent() { super("echo", "server", "echo component"); }
        public void readConnectionProperties(ConnectionProperties cp) throws ConnectionPropertiesConfigurationException {
            // Fills an Endpoint from the echo.server properties; with the test's file, host comes
            // through the ${common.host} reference and port is read as 8077.
            _endpoint = cp.getBean("echo", "server", Endpoint.class);
        }
        public void heartbeat(long time) { _heartbeats.incrementAndGet(); }
        protected void doInit() { _inited = true; }
        protected void doDestroy() { _destroyed = true; }
        protected void doStartServing() { setServing(); }
        protected void doStopServing() { setNotServing(); }
        protected void doConnect() { setConnected(); }
        protected void doDisconnect() { setDisconnected(); }
        protected boolean needConnectToServe() { return false; }
        public ApplicationComponentControl getServiceControl() { return this; }
    }

    public void testRunFromConnectionProperties() throws Exception
    {
        File props = writeFile(new File(getTempDir(), "connection.properties"),
            "connectionPropertiesVersion=1\ncommon.host=localhost\necho.server.host=${common.host}\necho.server.port=8077\n");
        ConnectionProperties cp = new ConnectionProperties(props.toURI().toURL(), getTempDir().getAbsolutePath());

        StandardApplication app = new StandardApplication("app1");
        EchoComponent echo = new EchoComponent();
        app.addApplicationComponent(echo);
        // The properties are set before init, because the endpoint asserted just after init must
        // already be filled by then.
        app.setConnectionProperties(cp);
        app.init();
        assertTrue(echo._inited);
        assertEquals("localhost", echo._endpoint._host);
        assertEquals(8077, echo._endpoint._port);

        ServiceControl control = app.getServiceControl();
        control.connect();
        assertEquals(ServiceControl.ON_STATUS, control.startServing());
        assertEquals(ServiceControl.ON_STATUS, echo.getStatusCode());

        // the filter triggers the heartbeat from the request thread
        ServletContext sc = Mockito.mock(ServletContext.class);
        // The filter is arranged to find the application by reading the context parameter
        // p.applicationName and then the context attribute of that name.
        Mockito.when(sc.getInitParameter("p.applicationName")).thenReturn("app1");
        Mockito.when(sc.getAttribute("app1")).thenReturn(app);
        FilterConfig fc = Mockito.mock(FilterConfig.class);
        Mockito.when(fc.getServletContext()).thenReturn(sc);
        ApplicationHeartbeatFilter filter = new ApplicationHeartbeatFilter();
        filter.init(fc);
        FilterChain chain = Mockito.mock(FilterChain.class);
        ServletRequest request = Mockito.mock(ServletRequest.class);
        ServletResponse response = Mockito.mock(ServletResponse.class);
        filter.doFilter(request, response, chain);
        // Two requests in quick succession expect a single heartbeat, since the second falls
        // within the same interval.
        filter.doFilter(request, response, chain);
        Mockito.verify(chain, Mockito.times(2)).doFilter(request, response);
        assertEquals("one heartbeat per interval", 1, echo._heartbeats.get());
        filter.destroy();

        control.stopServing();
        // Stopping serving leaves the component connected; only destroy takes it to off.
        assertEquals(ServiceControl.CONNECTED, echo.getStatusCode());
        app.destroy();
        assertTrue(echo._destroyed);
        assertEquals(ServiceControl.OFF_STATUS, echo.getStatusCode());
    }
}
