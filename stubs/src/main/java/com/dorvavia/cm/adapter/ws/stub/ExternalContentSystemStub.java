package com.dorvavia.cm.adapter.ws.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the external content system that cm/adapter/ws ContentAdapterWebServiceClient reads
 * (no such system can be had): it serves content, changes, files, version history and ping over HTTP
 * from versions, events and files it keeps in memory, in the XML that the client parses.
 * URLs under getUrl(): content/{id}?format=xml[&version=N] (PUT, DELETE), history/{id}?format=xml,
 * changes[?since=T], files/{id}.{version}!{path}, ping.
 */
public class ExternalContentSystemStub
{
    private static class Version
    {
        int number;
        long time;
        String data;
    }

    private final Map<String, List<Version>> _contents = new HashMap<String, List<Version>>();
    private final List<String[]> _events = new ArrayList<String[]>();
    private final Map<String, byte[]> _files = new HashMap<String, byte[]>();
    private final HttpServer _server;

    public ExternalContentSystemStub() throws IOException
    {
        this(0);
    }

    public ExternalContentSystemStub(int port) throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/content/", new Handler() {
            String answer(HttpExchange exchange, String id, Map<String, String> query)
            {
                // a PUT stores a new version (the body is its data XML), a DELETE removes the content
                if ("PUT".equals(exchange.getRequestMethod())) {
                    return "<version>" + put(id, new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next())
                        + "</version>";
                } else if ("DELETE".equals(exchange.getRequestMethod())) {
                    delete(id);
                    return "<deleted/>";
                }
                List<Version> versions = _contents.get(id);
                Version version = null;
                if (versions != null) {
                    version = versions.get(versions.size() - 1);
                    if (query.get("version") != null) {
                        int number = Integer.parseInt(query.get("version"));
                        version = number >= 1 && number <= versions.size() ? versions.get(number - 1) : null;
                    }
                }
                if (version == null) {
                    return null;
                }
                return "<content><id>" + escape(id) + "</id><version>" + version.number + "</version><meta>"
                    + "<originalCreationTime>" + versions.get(0).time + "</originalCreationTime><modificationTime>"
                    + version.time + "</modificationTime><latestVersion>" + versions.size()
                    + "</latestVersion></meta><contentData>" + version.data + "</contentData></content>";
            }
        });
        _server.createContext("/history/", new Handler() {
            String answer(HttpExchange exchange, String id, Map<String, String> query)
            {
                List<Version> versions = _contents.get(id);
                if (versions == null) {
                    return null;
                }
                StringBuilder xml = new StringBuilder("<history><versions>");
                for (Version version : versions) {
                    xml.append("<versionInfo><version>").append(version.number).append("</version><committedTime>")
                        .append(version.time).append("</committedTime></versionInfo>");
                }
                return xml.append("</versions><metadata><creationTime>").append(versions.get(0).time)
                    .append("</creationTime><latestVersion>").append(versions.size())
                    .append("</latestVersion></metadata></history>").toString();
            }
        });
        _server.createContext("/changes", new Handler() {
            String answer(HttpExchange exchange, String id, Map<String, String> query)
            {
                int since = query.get("since") == null ? 0 : Integer.parseInt(query.get("since"));
                StringBuilder xml = new StringBuilder("<changes><events>");
                for (int i = since; i < _events.size(); i++) {
                    String[] event = _events.get(i);
                    xml.append("<event><type>").append(event[0]).append("</type><id><id>").append(escape(event[1]))
                        .append("</id><versionNumber>").append(event[2]).append("</versionNumber></id></event>");
                }
                return xml.append("</events><next>").append(_events.size()).append("</next></changes>").toString();
            }
        });
        _server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                byte[] data;
                synchronized (ExternalContentSystemStub.this) {
                    data = _files.get(URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(
                        "/files/".length()), "UTF-8"));
                }
                if (data == null) {
                    send(exchange, 404, "application/xml", error(40400, "No such file").getBytes("UTF-8"));
                } else {
                    SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    date.setTimeZone(TimeZone.getTimeZone("GMT"));
                    exchange.getResponseHeaders().set("Last-Modified", date.format(new Date(0)));
                    send(exchange, 200, "application/octet-stream", data);
                }
            }
        });
        _server.createContext("/ping", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                send(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
            }
        });
        _server.start();
    }

    /**
     * Runs the external system on this machine at the port given (README: the adapter); content is put
     * and removed with HTTP PUT and DELETE on content/{id}.
     */
    public static void main(String[] args) throws IOException
    {
        System.out.println("External content system at " + new ExternalContentSystemStub(Integer.parseInt(args[0])).getUrl());
    }

    /** The base URL: content, history, changes, files and ping lie under it. */
    public String getUrl()
    {
        return "http://localhost:" + _server.getAddress().getPort() + "/";
    }

    /** Stores a new version of the content (its data an XML element) and records a CREATED event. */
    public synchronized int put(String id, String dataXml)
    {
        List<Version> versions = _contents.get(id);
        if (versions == null) {
            versions = new ArrayList<Version>();
            _contents.put(id, versions);
        }
        Version version = new Version();
        version.number = versions.size() + 1;
        version.time = System.currentTimeMillis();
        version.data = dataXml;
        versions.add(version);
        _events.add(new String[] { "CREATED", id, String.valueOf(version.number) });
        return version.number;
    }

    /** Removes the content and records a DELETED event. */
    public synchronized void delete(String id)
    {
        List<Version> versions = _contents.remove(id);
        _events.add(new String[] { "DELETED", id, String.valueOf(versions == null ? 0 : versions.size()) });
    }

    /** Keeps a file of a content version, at the path FileServiceClient asks for by default. */
    public synchronized void putFile(String id, int version, String path, byte[] data)
    {
        _files.put(id + "." + version + "!" + path, data);
    }

    public void stop()
    {
        _server.stop(0);
    }

    private abstract class Handler implements HttpHandler
    {
        abstract String answer(HttpExchange exchange, String id, Map<String, String> query);

        public void handle(HttpExchange exchange) throws IOException
        {
            String path = exchange.getRequestURI().getRawPath();
            String id = URLDecoder.decode(path.substring(exchange.getHttpContext().getPath().length()), "UTF-8");
            Map<String, String> query = new HashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String xml;
            synchronized (ExternalContentSystemStub.this) {
                xml = answer(exchange, id, query);
            }
            if (xml == null) {
                send(exchange, 404, "application/xml", error(40400, "No content " + id).getBytes("UTF-8"));
            } else {
                send(exchange, 200, "application/xml", xml.getBytes("UTF-8"));
            }
        }
    }

    private static String error(int statusCode, String message)
    {
        return "<error><statusCode>" + statusCode + "</statusCode><message>" + escape(message) + "</message></error>";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream ignored = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1;) {
            ignored.write(buf, 0, n);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (!head) {
            out.write(body);
        }
        out.close();
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
