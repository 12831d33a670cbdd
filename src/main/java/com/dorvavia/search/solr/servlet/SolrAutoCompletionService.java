/*
 * Servlet that forwards auto-completion lookups to Solr as facet-only select requests and streams
 * Solr's answer back to the caller. init must run first: it picks the index, resolves the Solr URL
 * and builds the pooled HttpClient that all request threads share. doGet checks q and dimensionId,
 * escapes them, builds the select URI and copies the client's headers. executeProxyRequest then
 * relays Solr's status, headers and body. Every other HTTP method gets 400, and destroy shuts the
 * connection pool down.
 */
package com.dorvavia.search.solr.servlet;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesException;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.search.metadata.MetadataQueryBuilder;
import com.dorvavia.search.solr.SolrServerUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.solr.client.solrj.util.ClientUtils;

/** 
 * Proxies auto-completion requests to Solr, giving access only to its
 * auto-completion facets.
 * 
 * This class takes simple parameters as input (q and dimensionId), generates an 
 * appropriate query and forwards the request along to solr, returning any result.
 * A HTTP error 400 will be returned if any of the required arguments are missing.
 */
public class SolrAutoCompletionService extends HttpServlet {

    private static final long serialVersionUID = -770157945557992359L;

    private static final Logger LOG = LogUtil.getLog();
    /**
     * Used as the index path segment when no indexName init parameter is given.
     */
    private static final String DEFAULT_INDEXNAME = "internal";

    /**
     * Replaced in init by the URL from the connection properties, or by a fresh default instance.
     */
    private SolrServerUrl solrUrl = new SolrServerUrl();
    private String indexName = DEFAULT_INDEXNAME;

    /**
     * Created in init and shared by all request threads through its multithreaded connection
     * manager. It is null before init and after destroy.
     */
    private HttpClient httpClient;

    /**
     * Shuts down the pooled connection manager so its open connections are closed. Nulling the
     * field makes a second call do nothing.
     */
    @Override
    public void destroy() {

        super.destroy();

        if (httpClient != null) {

            HttpConnectionManager httpConnectionManager = httpClient
                    .getHttpConnectionManager();

            // init always installs a MultiThreadedHttpConnectionManager; the check guards the cast
            // that exposes shutdown.
            if (httpConnectionManager instanceof MultiThreadedHttpConnectionManager) {
                ((MultiThreadedHttpConnectionManager) httpConnectionManager)
                        .shutdown();
            }

            httpClient = null;
        }
    }

    @Override
    public void init(ServletConfig servletConfig) {
        ServletContext sc = servletConfig.getServletContext();

        // A configured value replaces "internal" and ends up as the path segment in buildUri, for
        // example <solrUrl>/myIndex/select?...
        String indexNameParam = servletConfig.getInitParameter("indexName");
        if (indexNameParam != null) {
            indexName = indexNameParam;
        }

        LOG.config("Solr autocompletion uses index '" + indexName + "'");

        solrUrl = getSolrServerUrl(sc);

        httpClient = new HttpClient();

        HttpClientParams httpClientParams = new HttpClientParams();

        /*
         * Do not retry broken connections.
         */
        httpClientParams.setParameter(HttpClientParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(0, false));

        /*
         * Timeout for obtaining a connection from the connection manager. The
         * default behavior is 0 - i.e. wait forever which means that a broken
         * connection will cause the handling request thread to block forever
         * as well.
         */
        httpClientParams.setConnectionManagerTimeout(10000);

        httpClient.setParams(httpClientParams);

        HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();

        /*
         * This defines how long we can be stuck waiting for data from a
         * connection. The default behavior is 0 - wait forever.
         */
        connectionManagerParams.setSoTimeout(60000);

        /*
         * This defines how long we will wait to have a connection established.
         * The default behavior is 0 - wait forever.
         */
        connectionManagerParams.setConnectionTimeout(60000);

        /*
         * The maximum number of connections allowed, in total and per host.
         */
        connectionManagerParams.setMaxTotalConnections(20);
        // With the per-host limit equal to the total, a single Solr host can use all 20 pooled
        // connections.
        connectionManagerParams.setDefaultMaxConnectionsPerHost(20);

        HttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
        httpConnectionManager.setParams(connectionManagerParams);

        // The manager is installed only after its parameters are set, so every connection it opens
        // uses the 60-second socket and connect timeouts.
        httpClient.setHttpConnectionManager(httpConnectionManager);
    }

    /**
     * Looks up the bean "search"/"solrServerUrl". It falls back to a new default SolrServerUrl
     * when the bean is absent or the properties cannot be read, so the result is never null.
     */
    private SolrServerUrl getSolrServerUrl(ServletContext sc) {
        try {
            ConnectionProperties connectionProperties = ApplicationServletUtil.getConnectionProperties(sc);
            if (connectionProperties.getBean("search", "solrServerUrl", SolrServerUrl.class) != null) {
                return connectionProperties.getBean("search", "solrServerUrl", SolrServerUrl.class);
            }
        } catch (ConnectionPropertiesException e) {
            // The warning names the default URL that the fallback below will use.
            LOG.log(Level.WARNING, String.format("Failed to read connection properties, defaulting to '%s'", new SolrServerUrl().getUrl()), e);
        }

        // Return default
        return new SolrServerUrl();
    }

    /**
     * Only GET is proxied. DELETE, HEAD, POST and PUT all answer 400 without contacting Solr.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        String tagParameter = req.getParameter("q");
        String dimensionId = req.getParameter("dimensionId");

        // Both parameters are required. If StringUtil.isEmpty reports either one, the request ends
        // with 400 and nothing is sent to Solr.
        if ((StringUtil.isEmpty(tagParameter)) || (StringUtil.isEmpty(dimensionId))) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } else {
            // Solr special characters in the tag text are backslash-escaped, so user input is
            // matched as literal text rather than as query syntax.
            String tagString = ClientUtils.escapeQueryChars(tagParameter);
            
            HttpMethod get = new GetMethod(buildUri(tagString, dimensionId));
            // The outgoing request carries the caller's headers, minus Content-Length and Host.
            setRequestHeaders(req, get);
            
            executeProxyRequest(get, req, resp);
        }
    }

    /**
     * The result is solrUrl.getUrl() + "/" + indexName + "/select?" + the query string; with the
     * default index the path is /internal/select.
     */
    String buildUri(String tagString, String dimensionId) throws ServletException {
        return solrUrl.getUrl() + "/" + indexName + "/select?" + buildQueryString(tagString, dimensionId);
    }

    /**
     * Asks Solr for no documents (rows=0) and only facet counts on field tag_<dimensionId>, at
     * most 100 values, each occurring at least once, as JSON. The q value comes already
     * URL-encoded from buildSolrQueryString. For dimensionId d1 the facet part reads
     * facet.field=tag_d1.
     */
    String buildQueryString(String tagString, String dimensionId) throws ServletException {
        StringBuilder queryString = new StringBuilder();

        queryString.append("q=")
                .append(buildSolrQueryString(tagString, dimensionId))
                .append("&q.op=")
                .append("AND")
                .append("&indent=on")
                .append("&wt=json")
                .append("&facet=on")
                .append("&rows=0")
                .append("&facet.field=")
                .append(urlEncode("tag_" + dimensionId))
                .append("&facet.limit=100")
                .append("&facet.mincount=1");

        return queryString.toString();
    }
    
    /**
     * The dimension id is Solr-escaped and used as both arguments of the Dimension. The tag text
     * was escaped by doGet. The whole query from MetadataQueryBuilder is URL-encoded so it fits in
     * the q parameter.
     */
    String buildSolrQueryString(String tagString, String dimensionId) throws ServletException {
        String dimensionString = ClientUtils.escapeQueryChars(dimensionId);
        return urlEncode(new MetadataQueryBuilder().buildAutocompletionQuery(new Dimension(dimensionString, dimensionString, false), new Entity(tagString)));
    }

    /**
     * Java requires every JVM to support UTF-8, so the ServletException wrapper is not expected to
     * be reached.
     */
    private String urlEncode(String input) throws ServletException {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Copies each header name and value from the incoming request onto the outgoing GET.
     * Content-Length and Host are left out.
     */
    private void setRequestHeaders(HttpServletRequest req, HttpMethod get) {
        Enumeration<?> enumerationOfHeaderNames = req.getHeaderNames();

        while (enumerationOfHeaderNames.hasMoreElements()) {
            String stringHeaderName = (String) enumerationOfHeaderNames
                    .nextElement();

            // The GET sent to Solr has no body, so a length copied from the client's request would
            // not describe it.
            if (stringHeaderName.equalsIgnoreCase("Content-Length"))
                continue;

            Enumeration<?> enumerationOfHeaderValues = req
                    .getHeaders(stringHeaderName);

            while (enumerationOfHeaderValues.hasMoreElements()) {
                String stringHeaderValue = (String) enumerationOfHeaderValues
                        .nextElement();
                // The client's Host header names this servlet's server, not Solr. Leaving it out
                // lets HttpClient send the Host of the target URI.
                if (stringHeaderName.equalsIgnoreCase("Host")) {
                    continue;
                }

                Header header = new Header(stringHeaderName, stringHeaderValue);
                get.setRequestHeader(header);
            }
        }
    }

    /**
     * Runs the GET on the shared client, then copies status, headers and body onto the servlet
     * response. The pooled connection is always released afterwards.
     */
    private void executeProxyRequest(HttpMethod get, HttpServletRequest req,
            HttpServletResponse res) throws IOException {
        /*
         * Always follow redirects.
         */
        get.setFollowRedirects(true);

        // Blocks until Solr answers, waiting at most 10 seconds for a pooled connection and 60
        // seconds for the connection to open.
        int intProxyResponseCode = httpClient.executeMethod(get);

        try {
            res.setStatus(intProxyResponseCode);

            Header[] headerArrayResponse = get.getResponseHeaders();
            // Solr's response headers are copied as they are; setHeader keeps one value per header
            // name.
            for (Header header : headerArrayResponse) {
                res.setHeader(header.getName(), header.getValue());
            }

            InputStream proxyStream = get
                    .getResponseBodyAsStream();
            // A response without a body sends only the status and headers.
            if (proxyStream != null) {
                OutputStream outputStreamClientResponse = res
                        .getOutputStream();
                StreamUtil.connect(proxyStream, outputStreamClientResponse);
                proxyStream.close();
            }

            // Flushing commits the relayed status, headers and body to the client before the
            // connection is released.
            res.flushBuffer();
        } finally {
            // Returns the connection to the pool. Without this, each request would hold one of the
            // 20 connections, and later requests would wait out the 10-second manager timeout.
            get.releaseConnection();
        }
    }
}
