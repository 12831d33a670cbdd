/*
 * Main PEAR application that can also serve files from a directory over a minimal built-in HTTP
 * server. The constructor hands the MBean server to the management registry module and reads the
 * HTTP settings; a missing httpdPort becomes -1, which leaves the server off. start runs the
 * inherited start, then launches SimpleHTTPD on its own thread when the port is positive and the
 * root directory exists, and then marks the container running. SimpleHTTPD starts a Worker thread
 * for each accepted connection. Each Worker answers with the requested file as text/plain, or with
 * a fixed 404 page.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.PEARApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.management.impl.PEARManagementOperationsCenter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PEARContainer
    extends PEARApplication
    implements PEARContainerMBean
{
    private static final String CLASS =
        PEARContainer.class.getName();
    private static final Logger logger =
        Logger.getLogger(CLASS);

    protected PEARManagementOperationsCenter registry;

    protected boolean isRunning = false;

    protected int httpdPort;

    protected SimpleHTTPD httpd;

    private String httpdRootDir;

    private String[] httpdAcceptPaths;

    public PEARContainer(ConfigRead config, Object[] modules,
        String[] moduleNames)
    {
        super(config, modules, moduleNames);
        logger.entering(CLASS, "PEARContainer");

        // The module registered as "ManagementRegistry" must exist and be a
        // PEARManagementOperationsCenter; otherwise construction fails here or on the next line.
        registry = (PEARManagementOperationsCenter) getModule("ManagementRegistry");
        registry.setMBeanServer(getMBeanServer());

        // The port is optional; when absent it is -1, and start only launches the server for
        // values above zero, so 0 also leaves it off.
        if (config.getString("httpdPort", false) != null) {
            httpdPort = config.getInt("httpdPort");
        } else {
            httpdPort = -1;
        }
        
        httpdAcceptPaths = (String[]) config.getList("httpdAcceptPaths").toArray(new String[0]);
        httpdRootDir = config.getString("httpdRootDir", false);
        
        logger.exiting(CLASS, "PEARContainer");
    }

    public void start()
        throws Exception
    {
        logger.entering(CLASS, "start");

        super.start();

        try
        {
            // A started server is not recorded as disabled otherwise; the root directory and
            // accept paths read in the constructor are only used inside this branch.
            if (httpdPort > 0) {
                File rootDir = null;

                rootDir = new File(httpdRootDir);
                // A relative root is resolved four levels above the install root; for example
                // "conf" becomes <installRoot>/../../../../conf, and the leading separator on the
                // child does not break the join.
                if(!rootDir.isAbsolute())
                    rootDir = new File(
                                    ApplicationFactory.getInstallRoot()
                                        + File.separator + ".."
                                        + File.separator + ".."
                                        + File.separator + ".."
                                        + File.separator + ".."
                                , File.separator + httpdRootDir);

                // A missing directory is only logged; start still completes and the container is
                // marked running without a server.
                if(rootDir.exists())
                {
                    // The constructor binds the port immediately, so a bind failure throws out of
                    // start before isRunning is set.
                    httpd = new SimpleHTTPD(httpdPort, rootDir, httpdAcceptPaths);
                    new DorvaviaThread(httpd, "HTTPD Config provider").start();

                    logger.info("HTTPD started on port: '"+ httpdPort + "' with root directory : '" + rootDir.getAbsolutePath()+"'");

                    if (null == httpdAcceptPaths)
                        logger.info("Accepting all paths (null httpdAcceptPaths).");
                    else
                        logger.info("Accepting the following paths: " + Arrays.asList(httpdAcceptPaths));
                }
                else
                    logger.severe("Httpd root directory: '" + rootDir.getAbsolutePath() + "' does not exist. " +
                                    "Httpd not started");
            }

            // The guard means a repeated start logs "Pear started" only once, although super.start
            // and the server launch above are not guarded.
            if (!isRunning) {
                isRunning = true;

                logger.logp(Level.INFO,
                        CLASS, "start",
                        "Pear started");
            }
        }
        finally
        {
            logger.exiting(CLASS, "start");
        }
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public void stop()
    {
        logger.entering(CLASS, "stop");

        try
        {
            // Inherited shutdown and the log line happen only when running, but the server is
            // stopped and cleared in every case.
            if (isRunning) {
                isRunning = false;
    
                super.stop();
    
                logger.logp(Level.INFO,
                        CLASS, "stop",
                        "Pear stopped");
            }
            
            if(httpd != null) {
                httpd.stop();
                httpd = null;
            }
        }
        finally
        {
            super.stop();
            logger.exiting(CLASS, "stop");
        }
    }

    public static class SimpleHTTPD
        implements Runnable
    {
        static final byte[] NOT_FOUND_HTML =
                "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1></body></html>".
                getBytes();

        private static final Logger LOG = LogUtil.getLog();

        private ServerSocket server;

        private File rootDir;

        private String[] acceptPaths;

        /**
         * Volatile so that the accept loop sees a stop requested from another thread.
         */
        private volatile boolean stop;

        public SimpleHTTPD(int port, File rootDir, String[] acceptPaths)
            throws IOException
        {
            this.server = new ServerSocket(port);
            this.rootDir = rootDir;
            this.acceptPaths = acceptPaths;

            this.stop = false;
        }

        public void run()
        {
            // accept blocks here; stop closes the socket, which makes accept throw, and because
            // the flag is already set the exception is not logged and the loop ends.
            while(!stop) {
                try {
                    new DorvaviaThread(
                        new Worker(server.accept()), "HTTPD Config provider (worker)").start();
                } catch(IOException e) {
                    if(!stop)
                        LOG.log(Level.WARNING,
                                "Exception while processing request", e);
                }
            }

            LOG.info("Built in HTTPD has been shut down");
        }

        public void stop()
        {
            // The flag is set before the socket is closed so that the resulting accept failure is
            // treated as a shutdown and not as a request error.
            stop = true;
            try {
                server.close();
            } catch(IOException e) {
                LOG.log(Level.WARNING,
                        "Failed to close the HTTPD server socket", e);
            }
        }

        class Worker
            implements Runnable
        {
            private Socket client;

            public Worker(Socket client)
            {
                this.client = client;
            }

            public void run()
            {
                try {
                    // Only the request header is parsed; the URI from it is used as a path below
                    // rootDir.
                    HttpHeader req = new HttpHeader(client.getInputStream());
                    HttpHeader res = new HttpHeader();

                    String requestUri = req.getRequestURI();

                    File file = null;
                    InputStream responseData = null;

                    boolean sendFile = true;
                    try
                    {
                       // Any URI containing ".." is rejected by throwing the same exception a
                       // missing file would, so it ends up as a 404.
                       if (requestUri.indexOf("..") >= 0)
                          throw new FileNotFoundException("URL containing '..' is not allowed.");
                       // With a non-null accept list, only URIs equal to a listed entry are
                       // served; for example "/conf/app.txt" is served only if that exact string
                       // is listed.
                       if(null != acceptPaths)
                       {
                          sendFile = false;
                          for(int i=0; i < acceptPaths.length; i++)
                          {
                             if(acceptPaths[i].equals(requestUri))
                             {
                                sendFile = true;
                                break;
                             }
                          }
                          if(!sendFile)
                          {
                             LOG.info("Not sending '" + requestUri + "' due to not in httpdAcceptPaths.");
                          }
                       }
                       if(sendFile)
                       {
                            // A nonexistent file makes FileInputStream throw
                            // FileNotFoundException, which is turned into a 404 below.
                            file = new File(rootDir, requestUri);
                            responseData = new FileInputStream(file);
                            // Every served file is labelled text/plain, whatever its extension.
                            res.setHeaderField("Content-Type", "text/plain");
                            res.setStartLine("HTTP/1.0 200 OK");
                        }
                    }
                    catch(FileNotFoundException e) {
                        sendFile = false;
                        // file is still null when the ".." check rejected the request, so the log
                        // shows "null".
                        LOG.warning("Could not read file '" + file + "': " + e.getMessage());
                    }

                    // Covers three cases: the ".." rejection, a URI missing from the accept list,
                    // and a missing file.
                    if(!sendFile) {
                        res.setStartLine("HTTP/1.0 404 Not Found");
                        responseData = new ByteArrayInputStream(NOT_FOUND_HTML);
                    }

                    OutputStream responseStream = client.getOutputStream();

                    res.writeTo(responseStream);

                    // The header goes out first, then the body, then both streams are closed; any
                    // IOException ends the request silently.
                    writeFully(responseData, responseStream);

                    responseStream.close();
                    client.close();

                    responseData.close();
                } catch(IOException e) {
                    // ignore
                }
            }

            protected void writeFully(InputStream data, OutputStream response)
                throws IOException
            {
                // Copies in 4096-byte chunks until read returns 0 or -1 at end of stream.
                byte[] copyBuffer = new byte[4096];

                int numRead = data.read(copyBuffer);

                while(numRead > 0) {
                    response.write(copyBuffer, 0, numRead);

                    numRead = data.read(copyBuffer);
                }
            }
        }
    }
}
