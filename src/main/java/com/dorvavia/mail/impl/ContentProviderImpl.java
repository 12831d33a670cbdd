/*
 * Fetches a message body over HTTP from a configured URL and wraps it as a MIMEMessage carrying a
 * fixed set of extra headers. getContent may add the caller's parameter to the URL, runs a GET
 * through a client built by createHttpClient, and maps the status code to content or to one of two
 * exceptions. The URL and header setters change state that every later getContent call uses.
 * parseHeaders decides whether the response body is parsed for its own headers.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.Header;
import com.dorvavia.mail.HttpContentProvider;
import com.dorvavia.mail.MIMEMessage;
import com.dorvavia.mail.MailHeaders;
import com.dorvavia.mail.NoContentForParameterException;
import com.dorvavia.util.NotAvailableException;
import com.dorvavia.util.URLUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * A content provider implementation class that
 * retrieves a url and parses it and returns the content as a MIMEMessage
 */
public class ContentProviderImpl
        implements HttpContentProvider {

    /**
     * Connection timeout in milliseconds, applied in createHttpClient together with the socket
     * timeout below.
     */
    private static final int HTTP_CLIENT_CONNECTION_TIMEOUT = 5000;

    /**
     * Socket timeout, in milliseconds, for the HTTP client.
     */
    private static final int HTTP_CLIENT_SO_TIMEOUT = 2000;

    private static final long serialVersionUID = 20020206L;

    static String CLASSNAME = ContentProviderImpl.class.getName();

    transient Logger logger; // not serializable.


    private boolean parseHeaders = false;
    private URL sourceURL;
    /**
     * The field initialiser runs before any constructor body, so setHeaders in the two-argument
     * constructor always has an object to add to.
     */
    private MailHeaders headers = new MailHeaders();

    public ContentProviderImpl() {
    }

    public ContentProviderImpl(URL source) {
        this();
        sourceURL = source;
    }

    public ContentProviderImpl(URL source, Collection headers) {
        this();
        sourceURL = source;
        setHeaders(headers);
    }

    public MIMEMessage getContent(String param)
            throws NotAvailableException, NoContentForParameterException {

        Logger logger = Logger.getLogger(CLASSNAME);
        logger.entering(CLASSNAME, "getContent", new Object[]{param});

        MIMEMessage content = null;
        // sourceURL must be set first, through a constructor or setURL; a null URL makes this call
        // throw NullPointerException.
        String url = sourceURL.toExternalForm();

        // A null param leaves the URL unchanged. Otherwise it is added as a query parameter named
        // param, and a malformed result is reported as NotAvailableException.
        if (param != null) {
            try {
                url = URLUtil.appendQueryParameter(sourceURL, "param", param).toExternalForm();
            } catch (MalformedURLException e) {
                throw new NotAvailableException("Unable to add param to url.", e);
            }
        }

        GetMethod getMethod = new GetMethod(url);

        try {
            HttpClient httpClient = createHttpClient();

            httpClient.executeMethod(getMethod);

            int responseCode = getMethod.getStatusCode();
            // Any 2xx code up to 298 counts as success; 299 is excluded because it is reserved
            // below.
            if (responseCode >= 200 && responseCode <= 298) {
                // reading the whole message may throw an exception.

                String charSet = getMethod.getResponseCharSet();
                if (charSet != null) {
                    // we can pass on the character set.
                    content = new MIMEMessage(getMethod.getResponseBodyAsStream(), parseHeaders, charSet);
                    content.setCharacterSet(charSet);
                } else {
                    // no character set, pass it on and let the mime code sort it out.
                    content = new MIMEMessage(getMethod.getResponseBodyAsStream(), parseHeaders);
                }
                // The configured headers are applied to every successful message after the body
                // has been read.
                content.setHeaders(headers);
            } else {
                String responseMessage = getMethod.getStatusText();

                logger.logp(Level.WARNING, CLASSNAME, "getContent",
                            "Got error response from URL",
                            new Object[]{new Integer(responseCode), responseMessage});

                // For example, a 299 reply raises NoContentForParameterException with the status
                // text and param, while a 404 or 500 raises NotAvailableException.
                if (responseCode == 299) {
                    // nonstandard code for "NoContentForParameterException"
                    throw new NoContentForParameterException(responseMessage, param);
                } else {
                    throw new NotAvailableException("Server returned response \" " + responseCode + " " + responseMessage);
                }
            }
        } catch (HttpException e) {
            // In Commons HttpClient, HttpException is a subclass of IOException, so this catch
            // must come before the IOException one. It keeps only the root message, whereas the
            // I/O branch keeps the original exception as cause.
            logger.log(Level.WARNING, "Error executing get for url: " + url, e);

            throw new NotAvailableException("Error executing get for url: " + url + ". Root message: " + e.getMessage());
        } catch (IOException e) {
            logger.logp(Level.WARNING, CLASSNAME, "getContent", "Error reading content", new Object[]{e});
            throw new NotAvailableException(e.getMessage(), e);
        }

        logger.exiting(CLASSNAME, "getContent", content);
        return content;
    }

    /**
     * Factory method for creating a properly configured HttpClient.
     */
    protected HttpClient createHttpClient() {
        // A new client is built on every call, so no connection state is shared between getContent
        // calls. Being protected, it can be overridden to supply another configuration.
        HttpClient client = new HttpClient();

        HttpConnectionManagerParams httpConnectionParams = client.getHttpConnectionManager().getParams();

        httpConnectionParams.setSoTimeout(HTTP_CLIENT_SO_TIMEOUT);
        httpConnectionParams.setConnectionTimeout(HTTP_CLIENT_CONNECTION_TIMEOUT);

        return client;
    }

    public void setHeader(Header header) {
        headers.setHeader(header);
    }

    public void setHeader(String name, String value)
            throws UnsupportedEncodingException {
        headers.setHeader(name, value);
    }

    public Iterator getAllHeaders() {
        return headers.getAllHeaders();
    }

    public void setHeaders(Collection headers) {
        Iterator headerIter = headers.iterator();
        setHeaders(headerIter);
    }

    /**
     * Each element must be a Header, or the cast throws ClassCastException. Headers are added one
     * at a time through setHeader.
     */
    public void setHeaders(Iterator headers) {
        while (headers.hasNext()) {
            setHeader((Header) headers.next());
        }

    }

    public void setURL(URL url) {
        sourceURL = url;
    }

    public URL getURL() {
        return sourceURL;
    }

    /**
     * Takes effect on the next getContent call, where the flag is passed to the MIMEMessage
     * constructor.
     */
    public void parseHeaders(boolean flag) {
        parseHeaders = flag;
    }

    public boolean getParseHeaders() {
        return parseHeaders;
    }
}
