/*
 * Acts as a GET-only HTTP proxy to a configured search server. init resolves the target URL once
 * from connection properties, falling back to a static default when they cannot be read. doGet
 * builds a GetMethod from that URL plus the incoming path info and query string, copies the
 * client's request headers onto it, then executes it with Commons HttpClient and relays status,
 * headers and body to the servlet response. DELETE, HEAD, POST and PUT are answered with 400 Bad
 * Request without contacting the server.
 */
package com.dorvavia.search.solr.servlet;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesException;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.search.solr.SolrServerUrl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class SolrProxyServlet extends HttpServlet {
    private static final long serialVersionUID = -770157945557992359L;
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Fallback target built with the no-argument constructor; static, so every servlet instance
     * that falls back shares this one object.
     */
    private static final SolrServerUrl DEFAULT_URL = new SolrServerUrl();

    /**
     * Assigned only in init, before the container dispatches requests, and only read by each later
     * GET.
     */
    private SolrServerUrl solrUrl;

    @Override
    public void init(ServletConfig servletConfig) {
        ServletContext sc = servletConfig.getServletContext();

        try {
            ConnectionProperties connectionProperties = ApplicationServletUtil
                    .getConnectionProperties(sc);

            solrUrl = connectionProperties
                    .getBean("search", "solrServerUrl", SolrServerUrl.class);
        } catch (ConnectionPropertiesException e) {
            // Only ConnectionPropertiesException leads to the fallback; any other exception thrown
            // while reading the bean propagates out of init.
            LOG.log(Level.WARNING, "Failed to read connection properties, defaulting to '" + DEFAULT_URL + "'", e);

            solrUrl = DEFAULT_URL;
        }
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        // Headers are copied onto the method before it is executed, since they must be in place
        // when HttpClient sends the request.
        HttpMethod get = createGetMethod(req);
        setRequestHeaders(req, get);
        executeProxyRequest(get, req, resp);
    }

    private GetMethod createGetMethod(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        String queryString = req.getQueryString();

        // Path info is appended with no separator, so it supplies its own leading slash; the query
        // string is forwarded as received. For base B, path "/select" and query "q=x" the result
        // is "B/select?q=x"; with neither present, B alone.
        String uri = solrUrl.getUrl() + (pathInfo != null ? pathInfo : "")
                + (queryString != null ? "?" + queryString : "");

        return new GetMethod(uri);
    }

    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    private void setRequestHeaders(HttpServletRequest req, HttpMethod get) {
        // The servlet API returns a raw Enumeration here, hence the String casts on names and
        // values.
        Enumeration enumerationOfHeaderNames = req.getHeaderNames();
        while (enumerationOfHeaderNames.hasMoreElements()) {
            String stringHeaderName = (String) enumerationOfHeaderNames.nextElement();

            // Ignore the "Content-Length" header - added by HttpClient anyway
            if (stringHeaderName.equalsIgnoreCase("Content-Length")) {
                continue;
            }

            Enumeration enumerationOfHeaderValues = req.getHeaders(stringHeaderName);
            while (enumerationOfHeaderValues.hasMoreElements()) {
                String stringHeaderValue = (String) enumerationOfHeaderValues.nextElement();

                // Host is dropped so that the request carries the target server's host, which
                // HttpClient derives from the URI.
                if (stringHeaderName.equalsIgnoreCase("Host")) {
                    continue;
                }

                Header header = new Header(stringHeaderName, stringHeaderValue);

                // setRequestHeader replaces any earlier header with the same name, so for a
                // multi-valued header only its last value reaches the server.
                get.setRequestHeader(header);
            }
        }
    }

    private void executeProxyRequest(HttpMethod get, HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        // A new client is created on every call, so no connection state is shared between
        // requests.
        HttpClient httpClient = new HttpClient();
        // Redirects from the server are followed inside HttpClient, so the status passed back is
        // that of the final response.
        get.setFollowRedirects(true);

        // Execute the request
        int intProxyResponseCode = httpClient.executeMethod(get);

        // Pass the response code
        res.setStatus(intProxyResponseCode);

        // Pass response headers
        Header[] headerArrayResponse = get.getResponseHeaders();
        // setHeader replaces rather than adds, so a response header repeated by the server reaches
        // the client with its last value only.
        for (Header header : headerArrayResponse) {
            res.setHeader(header.getName(), header.getValue());
        }

        // Send the content to the client
        if (get.getResponseBodyAsStream() != null) {
            // StreamUtil.connect is given the buffered response body and the client's output
            // stream to pass the body through.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(get.getResponseBodyAsStream());
            OutputStream outputStreamClientResponse = res.getOutputStream();
            StreamUtil.connect(bufferedInputStream, outputStreamClientResponse);
        }
        // Commits the response even when there is no body to copy.
        res.flushBuffer();
    }

}
