/*
 * Checks that the text-mining client posts both of its calls as XML even when jersey-json's
 * classes come first on the class path. A local HTTP server records each request's path and
 * Content-Type and answers with a small XML annotation. The client and its argument types are
 * loaded through a separate class loader and called by reflection, and the recorded requests are
 * compared once the server has stopped.
 */
package com.dorvavia.textmining;

import com.dorvavia.metadata.Dimension;
import com.sun.jersey.json.impl.provider.entity.JSONRootElementProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * The text-mining service reads the posted document and dimension as XML. Jersey picks the writer of a
 * request without a type by the order in which it finds its providers: with jersey-json's ahead of jersey-core's, as
 * the libraries of start.sh's class path may come, that would be JSON.
 */
public class TextMiningClientTest extends TestCase
{
    public void testPostsDocumentAndDimensionAsXml() throws Exception
    {
        // Each entry is "path Content-Type" of one request, e.g. "/resources/metadata/annotation
        // application/xml".
        final List<String> received = new ArrayList<String>();
        // Port 0 lets the system pick a free port, read back through getAddress() when the
        // client's base URL is built.
        HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        service.createContext("/resources/metadata/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                received.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
                // The reply is an XML annotation so that getAnnotation has a body to read; its
                // byte length is sent as the content length before the body.
                byte[] annotation = "<annotation taxonomy-id=\"plan\"><hits/></annotation>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(200, annotation.length);
                exchange.getResponseBody().write(annotation);
                exchange.close();
            }
        });
        service.start();
        List<URL> classPath = new ArrayList<URL>();
        // The location holding jersey-json's JSONRootElementProvider goes first, so this loader
        // finds its classes and provider entries before the rest of the class path, which also
        // contains them.
        classPath.add(JSONRootElementProvider.class.getProtectionDomain().getCodeSource().getLocation());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        // The parent is the system loader's parent, so application classes are not delegated to
        // the system loader and are defined by this loader from the reordered path.
        ClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The calls run with this loader as the context class loader; the finally block restores
        // the previous one and stops the server even if a call throws.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // The factory, Document and Dimension are loaded by name and used only by reflection,
            // because the test's own classes come from another loader and would not match the
            // loaded methods' parameter types.
            Class<?> factory = loader.loadClass(TextMiningClientFactory.class.getName());
            Object client = factory.getMethod("create", String.class)
                .invoke(factory.newInstance(), "http://localhost:" + service.getAddress().getPort());
            Class<?> document = loader.loadClass(Document.class.getName());
            client.getClass().getMethod("getAnnotation", document)
                .invoke(client, document.getConstructor(String.class, String.class).newInstance("The harbour", "plan"));
            Class<?> dimension = loader.loadClass(Dimension.class.getName());
            client.getClass().getMethod("addEntity", dimension)
                .invoke(client, dimension.getConstructor(String.class, String.class, boolean.class).newInstance("dimension.Tag", "Tag", false));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
            service.stop(0);
        }
        // Both requests must arrive in this order with application/xml; a JSON writer would show
        // up here as a different Content-Type.
        assertEquals(Arrays.asList("/resources/metadata/annotation application/xml", "/resources/metadata/add-entity application/xml"),
            received);
    }
}
