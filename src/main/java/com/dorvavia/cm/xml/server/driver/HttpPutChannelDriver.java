/*
 * Delivers each result string to a configured URL over HTTP: either as a raw UTF-8 XML body with
 * PUT, or as a single file field in a multipart/form-data POST, chosen once in the constructor
 * from the method option. handleResult sends through putResult or postResult and retries every
 * RETRY_SECS seconds while opening the response stream fails, logging each distinct error once.
 * When a response stream is obtained, readStream reads its body and hands it with the status to
 * checkResponse, whose return value is true for failure. Subclasses can override checkResponse to
 * inspect the body as well.
 */
package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a channel driver sending the input to a destination using an HTTP
 * POST/PUT request.
 *
 * Possible config options:
 * <ul>
 * <li><b>destinationUrl</b>: Required. Destination URL for posting xml.
 * <li><b>method</b>: Required. Should be either POST or PUT. PUT sends the
 * xml as the request body, POST sends it as a multipart form upload.
 * </ul>
 *
 * @see com.dorvavia.cm.xml.server.driver.JarFileExportChannelDriver
 *
 */
@PublicApi
public class HttpPutChannelDriver extends ChannelDriver {
    public static final String CLASS = HttpPutChannelDriver.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Holds value of destinationUrl.
     */
    private URL destinationUrl;

    /**
     * http method: PUT or POST
     */
    private boolean methodIsPut;

    /** Delay between retries, in seconds */
    private final int RETRY_SECS = 10;

    /**
     * Fails fast with IllegalArgumentException when destinationUrl does not parse as a URL or when
     * method is not exactly POST or PUT; the comparison is case-sensitive, so "put" is rejected.
     */
    public HttpPutChannelDriver(ConfigRead config, InputNode input) {
        super(config, input);
        String destinationUrlStr = config.getString("destinationUrl");
        try {
            destinationUrl = new URL(destinationUrlStr);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(
                    "The destination url is not valid (was "
                    + destinationUrlStr + ")");
        }

        // can be either POST or PUT, currently supported
        String methodStr = config.getString("method");
        if (!methodStr.equals("POST") && !methodStr.equals("PUT")) {
            throw new IllegalArgumentException(
                    "Selected invalid method (expected PUT or POST, was "
                    + methodStr + ")");
        } else {
            if (methodStr.equals("PUT")) {
                methodIsPut = true;
            } else {
                methodIsPut = false;
            }
        }
    }

    @Override
    protected boolean handleResult(String result) throws IOException,
            InterruptedException {
        // Declared outside the loop so that the connection and stream of the attempt that broke
        // the loop are still available after it exits.
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String oldErrorMessage = null;
        Object[] argArray = null;

        // The full result is passed to entering only when this logger's own level is explicitly
        // FINEST; with an inherited level the array stays null and no payload is logged.
        if (logger.getLevel() == Level.FINEST) {
            argArray = new Object[] { result };
        }

        logger.entering(CLASS, "handleResult", argArray);

        try {
            // Each pass makes one full request; the loop ends by break on the first attempt whose
            // response stream opens, or when the thread is interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                String errorMessage = null;

                try {
                    if (methodIsPut)
                        connection = putResult(result);
                    else
                        connection = postResult(result);

                    // Failures surface when the response stream is opened, because
                    // HttpURLConnection throws from getInputStream for error statuses; such
                    // responses are retried here and never reach checkResponse.
                    inputStream = connection.getInputStream();
                } catch (FileNotFoundException e) {
                    StringBuffer _sb = new StringBuffer();
                    String _lineSeparator = System
                            .getProperty("line.separator");

                    _sb.append("Request failed to url ");
                    _sb.append(destinationUrl.toString());

                    // The server's error body, if any, is appended directly after the URL without
                    // a separator.
                    InputStream errorStream = connection.getErrorStream();

                    if (errorStream != null) {
                        _sb.append(readStream(errorStream));
                    }

                    errorMessage = _sb.toString();
                } catch (IOException e) {
                    StringBuffer _sb = new StringBuffer();
                    String _lineSeparator = System
                            .getProperty("line.separator");

                    _sb.append(e.getMessage());
                    _sb.append(_lineSeparator);
                    _sb.append("Request failed to url ");
                    _sb.append(destinationUrl.toString());
                    errorMessage = _sb.toString();
                }

                if (errorMessage == null)
                    break;

                // Repeated identical failures are logged only once; a changed message is logged
                // and remembered, so a server alternating between two errors is logged on every
                // pass.
                if (oldErrorMessage == null
                        || !oldErrorMessage.equals(errorMessage)) {
                    oldErrorMessage = errorMessage;

                    logger.logp(Level.WARNING, CLASS, "handleResult",
                            errorMessage);

                    logger.logp(Level.INFO, CLASS, "handleResult", "Retrying");
                }

                // Waits 10 * 1000 = 10000 ms before the next attempt; an interrupt during the
                // sleep propagates as InterruptedException.
                Thread.sleep(RETRY_SECS * 1000);
            }

            // A non-null previous message means at least one attempt failed before this success.
            if (oldErrorMessage != null) {
                logger.logp(Level.INFO, CLASS, "handleResult",
                        "Request succeded");
            }

            String response = readStream(inputStream);

            return checkResponse(connection.getResponseCode(), connection
                    .getResponseMessage(), response);
        } finally {
            logger.exiting(CLASS, "handleResult");
        }
    }

    /**
     * Send data to destination URL if a PUT http access method is required.
     */
    protected HttpURLConnection putResult(String result) throws IOException {
        Object[] argArray = null;

        if (logger.getLevel() == Level.FINEST) {
            argArray = new Object[] { result };
        }

        logger.entering(CLASS, "putResult", argArray);

        try {
            HttpURLConnection connection = (HttpURLConnection) destinationUrl
                    .openConnection();
            // Output must be enabled before connect and getOutputStream, and input must be enabled
            // so that handleResult can read the response later.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type",
                    "text/xml;charset=UTF-8");
            connection.connect();

            OutputStream outputStream = connection.getOutputStream();
            Writer toCM = new OutputStreamWriter(outputStream, "UTF-8");

            toCM.write(result);
            // Closing the writer flushes the encoded body and closes the request stream; the
            // response is read only by the caller.
            toCM.close();

            return connection;
        } finally {
            logger.exiting(CLASS, "putResult");
        }
    }

    /**
     * Send data to destination URL if a POST http access method is required.
     */
    protected HttpURLConnection postResult(String result) throws IOException {
        Object[] argArray = null;

        if (logger.getLevel() == Level.FINEST) {
            argArray = new Object[] { result };
        }

        logger.entering(CLASS, "postResult", argArray);

        try {
            // The boundary is fourteen dashes plus the current millisecond count, so 12345 gives
            // --------------12345; body delimiters prepend two more dashes, and the closing
            // delimiter also appends two.
            String boundaryPrefix = "--------------"
                    + Long.toString(System.currentTimeMillis());

            HttpURLConnection connection = (HttpURLConnection) destinationUrl
                    .openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundaryPrefix);
            connection.connect();

            OutputStream outputStream = connection.getOutputStream();
            Writer toCM = new OutputStreamWriter(outputStream, "UTF-8");

            // Write to file field
            toCM.write("--" + boundaryPrefix + "\r\n");
            // The XML travels as a file upload in the form field named xml with filename
            // batch.xml, written in UTF-8 to match the part header.
            toCM
                    .write("Content-Disposition: form-data; name=\"xml\"; filename=\"batch.xml\"\r\n");
            toCM.write("Content-Type: text/xml;charset=UTF-8\r\n\r\n");
            toCM.write(result);

            // Finalize
            toCM.write("\r\n--" + boundaryPrefix + "--\r\n\r\n");
            toCM.close();

            return connection;
        } finally {
            logger.exiting(CLASS, "postResult");
        }
    }

    /**
     * Analyzes HTTP response codes where success is codes 200-299. If another
     * value is returned this is logged and regarded as a failure.
     *
     * @return true if and only if the result of this operation should be
     *         regarded as a failure.
     */
    public boolean checkResponse(int responseCode, String responseMessage,
            String response) {
        // For example, 204 lies within 200 to 299 and returns false after a FINE log; 404 or 500
        // logs a warning with code, message and body and returns true.
        boolean result = false;

        if (responseCode >= 200 && responseCode <= 299) {
            logger.logp(Level.FINE, CLASS, "checkResponse", "Response ok", new Object[] {
                    new Integer(responseCode), responseMessage, response });
        } else {
            logger.logp(Level.WARNING, CLASS, "checkResponse",
                    "Got failure from server", new Object[] {
                            new Integer(responseCode), responseMessage,
                            response });
            result = true;
        }

        return result;
    }

    private String readStream(InputStream inputStream) throws IOException {
        StringWriter retVal = new StringWriter();

        // Decodes bytes with the platform default charset and copies them in chunks of up to 4096
        // chars until read returns -1.
        Reader fromCM = new InputStreamReader(inputStream);
        char[] buffer = new char[4096];

        for (int bytes = fromCM.read(buffer); bytes != -1; bytes = fromCM
                .read(buffer)) {
            retVal.write(buffer, 0, bytes);
        }

        // The stream is closed here, so each stream can be passed to readStream only once.
        inputStream.close();

        return retVal.toString();
    }
}
